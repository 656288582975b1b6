/*
 * Checks songs and book configuration and returns every problem it finds as a list of
 * ValidationError, rather than stopping at the first one. The config-aware song check reuses the
 * basic song check, then adds one error for each referenced book id that the config does not
 * define. Config errors carry no file or line.
 */
package de.gardelix.songbook.parser

import de.gardelix.songbook.model.BookConfig
import de.gardelix.songbook.model.FontSpec
import de.gardelix.songbook.model.Song
import java.io.File

object Validator {

    fun validateSong(song: Song, fileName: String? = null): List<ValidationError> {
        val errors = mutableListOf<ValidationError>()
        if (song.title.isBlank()) errors += ValidationError(fileName, null, "Song must have a title")
        if (song.sections.isEmpty()) errors += ValidationError(fileName, null, "Song must have at least one section")
        return errors
    }

    /**
     * Title and section errors come first, then errors for unknown book ids in the order of the
     * song.references keys.
     */
    fun validateSong(song: Song, config: BookConfig, fileName: String? = null): List<ValidationError> {
        val errors = validateSong(song, fileName).toMutableList()
        // If the config lists no reference books, every reference is reported and the known-books
        // list prints empty.
        val knownBooks = config.referenceBooks.map { it.id }.toSet()
        for (bookId in song.references.keys) {
            if (bookId !in knownBooks) {
                errors += ValidationError(
                    fileName, null,
                    "Reference to unknown book '$bookId'. Known books: ${knownBooks.joinToString(", ")}"
                )
            }
        }
        return errors
    }

    fun validateConfig(config: BookConfig): List<ValidationError> {
        val errors = mutableListOf<ValidationError>()
        val m = config.layout.margins
        // A margin of 0f fails here just like a negative one.
        if (m.top <= 0f) errors += ValidationError(null, null, "Top margin must be greater than 0")
        if (m.bottom <= 0f) errors += ValidationError(null, null, "Bottom margin must be greater than 0")
        if (m.inner <= 0f) errors += ValidationError(null, null, "Inner margin must be greater than 0")
        if (m.outer <= 0f) errors += ValidationError(null, null, "Outer margin must be greater than 0")

        validateFontFile(config.fonts.lyrics, "lyrics", errors)
        validateFontFile(config.fonts.chords, "chords", errors)
        validateFontFile(config.fonts.title, "title", errors)
        validateFontFile(config.fonts.metadata, "metadata", errors)
        validateFontFile(config.fonts.toc, "toc", errors)

        return errors
    }

    private fun validateFontFile(font: FontSpec, role: String, errors: MutableList<ValidationError>) {
        // A font with no file set is skipped. A relative path is resolved against the working
        // directory.
        val file = font.file ?: return
        if (!File(file).exists()) {
            errors += ValidationError(null, null, "Font file for '$role' not found: $file")
        }
    }
}
