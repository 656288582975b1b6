/*
 * Describes one font: family or optional font file, size and color string.
 */
package de.gardelix.songbook.model

data class FontSpec(
    val family: String = "Helvetica",
    val file: String? = null,
    val size: Float = 10f,
    val color: String = "#000000"
)
