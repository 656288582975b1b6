/*
 * Assigns a FontSpec to each text role; defaults all use Helvetica and differ in size, chords also
 * in color.
 */
package de.gardelix.songbook.model

data class FontsConfig(
    val lyrics: FontSpec = FontSpec(size = 10f),
    val chords: FontSpec = FontSpec(size = 9f, color = "#333333"),
    val title: FontSpec = FontSpec(size = 14f),
    val metadata: FontSpec = FontSpec(size = 8f),
    val toc: FontSpec = FontSpec(size = 9f)
)
