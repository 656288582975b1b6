/*
 * Holds one build's outcome: a success flag, an optional output file, validation errors, and song
 * and page counts.
 */
package de.gardelix.songbook.app

import de.gardelix.songbook.parser.ValidationError
import java.io.File

data class BuildResult(
    val success: Boolean,
    val outputFile: File? = null,
    val errors: List<ValidationError> = emptyList(),
    val songCount: Int = 0,
    val pageCount: Int = 0
)
