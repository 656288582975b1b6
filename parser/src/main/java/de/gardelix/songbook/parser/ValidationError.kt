/*
 * Describes one validation problem; file and line stay null when unknown.
 */
package de.gardelix.songbook.parser

data class ValidationError(
    val file: String?,
    val line: Int?,
    val message: String,
)
