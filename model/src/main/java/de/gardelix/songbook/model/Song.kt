/*
 * Holds one song's metadata and its sections; only the title is required, and every other field
 * defaults to empty or null.
 */
package de.gardelix.songbook.model

data class Song(
    val title: String,
    val aliases: List<String> = emptyList(),
    val lyricist: String? = null,
    val composer: String? = null,
    val key: String? = null,
    val tags: List<String> = emptyList(),
    val notes: List<String> = emptyList(),
    val references: Map<String, Int> = emptyMap(),
    val capo: Int? = null,
    val sections: List<SongSection> = emptyList()
)
