/*
 * Book title metadata; title defaults to Liederbuch, format to A5.
 */
package de.gardelix.songbook.model

data class BookMeta(
    val title: String = "Liederbuch",
    val subtitle: String? = null,
    val edition: String? = null,
    val format: String = "A5"
)
