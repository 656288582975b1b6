/*
 * Pairs a title with a page number; isAlias defaults to false and references to empty.
 */
package de.gardelix.songbook.model

data class TocEntry(
    val title: String,
    val pageNumber: Int,
    val isAlias: Boolean = false,
    val references: Map<String, Int> = emptyMap()
)
