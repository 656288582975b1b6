/*
 * Pairs a song with its measured total height and the number of pages it takes.
 */
package de.gardelix.songbook.model

data class MeasuredSong(
    val song: Song,
    val totalHeightMm: Float,
    val pageCount: Int
)
