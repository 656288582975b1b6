package de.gardelix.songbook.model

/**
 * Pairs an optional chord with its text; the text itself is never null.
 */
data class LineSegment(
    val chord: String? = null,  // chord for this text, null if none
    val text: String
)
