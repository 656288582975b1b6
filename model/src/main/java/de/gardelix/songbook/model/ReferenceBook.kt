/*
 * A reference book, identified by id, with a name and an abbreviation.
 */
package de.gardelix.songbook.model

data class ReferenceBook(
    val id: String,
    val name: String,
    val abbreviation: String
)
