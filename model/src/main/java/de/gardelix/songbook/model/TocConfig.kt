/*
 * Settings value with one optional highlightColumn, which is null unless it is set.
 */
package de.gardelix.songbook.model

data class TocConfig(
    val highlightColumn: String? = null
)
