/*
 * Settings value whose order is a free string, so nothing here checks it against "alphabetical".
 */
package de.gardelix.songbook.model

data class SongsConfig(
    val directory: String = "./songs",
    val order: String = "alphabetical"
)
