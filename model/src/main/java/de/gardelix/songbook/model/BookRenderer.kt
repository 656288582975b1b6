/*
 * Writes a computed LayoutResult, styled by the configuration, to an output stream.
 */
package de.gardelix.songbook.model

import java.io.OutputStream

interface BookRenderer {
    fun render(layout: LayoutResult, config: BookConfig, output: OutputStream)
}
