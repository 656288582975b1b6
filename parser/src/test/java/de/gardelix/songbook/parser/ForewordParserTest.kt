/*
 * These tests check ForewordParser. Leading "> " lines form the quote, "---" ends it, blank lines
 * split the text into paragraphs whose lines are joined with spaces, and "-- " lines become
 * signatures.
 */
package de.gardelix.songbook.parser

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ForewordParserTest {

    @Test
    fun `quote lines before the separator, paragraphs split by blank lines, signatures`() {
        val foreword = ForewordParser.parse(
            """

            > Wer singt,
            > ist nicht allein.
            ---
            Erster Absatz,
            zweite Zeile.

            Zweiter Absatz.
            -- Anna
            -- Ben
            """.trimIndent()
        )
        // The blank first line is skipped, and the two quote lines are joined with a space.
        assertEquals("Wer singt, ist nicht allein.", foreword.quote)
        assertEquals(listOf("Erster Absatz, zweite Zeile.", "Zweiter Absatz."), foreword.paragraphs)
        assertEquals(listOf("Anna", "Ben"), foreword.signatures)
    }

    @Test
    fun `without quote lines there is no quote and a later quote marker is paragraph text`() {
        val foreword = ForewordParser.parse("Nur Text.\n---\n> kein Zitat")
        assertNull(foreword.quote)
        // A "> " line after the separator is joined into the paragraph as plain text.
        assertEquals(listOf("Nur Text. > kein Zitat"), foreword.paragraphs)
    }
}
