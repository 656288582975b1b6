/*
 * Segments of one line plus an optional image path, both defaulting to empty or null.
 */
package de.gardelix.songbook.model

data class SongLine(
    val segments: List<LineSegment> = emptyList(),
    val imagePath: String? = null
)
