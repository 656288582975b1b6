/*
 * Immutable section value: a SectionType plus an optional label and lines, which default to none.
 */
package de.gardelix.songbook.model

data class SongSection(
    val type: SectionType,
    val label: String? = null,
    val lines: List<SongLine> = emptyList()
)
