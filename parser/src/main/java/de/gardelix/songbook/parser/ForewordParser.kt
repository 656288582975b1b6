/*
 * Splits foreword text into an optional quote, prose paragraphs and signature lines. Lines
 * starting with "> " before any "---" line form the quote. Lines starting with "-- " become
 * signatures wherever they appear. Other non-blank lines are joined into paragraphs, with blank
 * lines as paragraph breaks, and a "---" line itself is dropped.
 */
package de.gardelix.songbook.parser

import de.gardelix.songbook.model.Foreword
import java.io.File

object ForewordParser {

    fun parse(input: String): Foreword {
        val lines = input.lines()

        val quoteLines = mutableListOf<String>()
        val signatures = mutableListOf<String>()
        val paragraphs = mutableListOf<String>()

        var currentParagraph = StringBuilder()
        var inQuote = true
        var foundSeparator = false

        fun flushParagraph() {
            if (currentParagraph.isNotEmpty()) {
                paragraphs.add(currentParagraph.toString().trim())
                currentParagraph = StringBuilder()
            }
        }

        for (rawLine in lines) {
            val line = rawLine.trimEnd()

            // Once a separator has been seen, "> " lines fall through and are treated as ordinary
            // paragraph text.
            if (!foundSeparator && line.trimStart().startsWith("> ")) {
                quoteLines.add(line.trimStart().removePrefix("> "))
                continue
            }

            // Detect "---" separator after quote
            if (!foundSeparator && quoteLines.isNotEmpty() && line.trimStart().isNotEmpty() && !line.trimStart().startsWith("> ") && line.trim() == "---") {
                foundSeparator = true
                inQuote = false
                continue
            }

            // Detect separator
            if (line.trim() == "---") {
                foundSeparator = true
                inQuote = false
                continue
            }

            // Detect attribution
            if (line.trimStart().startsWith("-- ")) {
                // "-- the editors" is stored as "the editors"; these lines never join a paragraph.
                signatures.add(line.trimStart().removePrefix("-- "))
                continue
            }

            // Skip blank lines at start before any content
            if (inQuote && quoteLines.isEmpty() && line.isBlank()) continue

            inQuote = false

            if (line.isBlank()) {
                flushParagraph()
                continue
            }

            if (currentParagraph.isNotEmpty()) {
                currentParagraph.append(" ")
            }
            currentParagraph.append(line.trim())
        }

        // Keeps the last paragraph when the input does not end with a blank line.
        flushParagraph()

        // Quote lines are joined with spaces, so "> a" and "> b" give "a b"; no quote lines gives
        // null.
        val quote = if (quoteLines.isNotEmpty()) quoteLines.joinToString(" ") else null

        return Foreword(
            quote = quote,
            paragraphs = paragraphs,
            signatures = signatures,
        )
    }

    fun parseFile(file: File): Foreword = parse(file.readText())
}
