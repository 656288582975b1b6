/*
 * These tests cover how ChordProParser splits a line into chord segments, its directives for
 * metadata, sections, notes and references, and parseReference. The expected values show that
 * directive names match regardless of case (Title, END_OF_NOTES), that unknown directives and #
 * comment lines leave no trace, and that empty tag entries are dropped.
 */
package de.gardelix.songbook.parser

import de.gardelix.songbook.model.LineSegment
import de.gardelix.songbook.model.SectionType
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ChordProParserTest {

    @Test
    fun `chords split a line into segments with the text that follows each chord`() {
        // Text before the first chord becomes a segment whose chord is null.
        assertEquals(
            listOf(LineSegment(null, "Oh "), LineSegment("G", "Hi "), LineSegment("C", "you")),
            ChordProParser.parseChordLine("Oh [G]Hi [C]you").segments
        )
        // Two adjacent chords give a segment with empty text for the first one.
        assertEquals(
            listOf(LineSegment("G", ""), LineSegment("C", "x")),
            ChordProParser.parseChordLine("[G][C]x").segments
        )
        // An unclosed bracket is not a chord: from the bracket on, the text becomes a null-chord
        // segment.
        assertEquals(
            listOf(LineSegment("Am", "la "), LineSegment(null, "[G la")),
            ChordProParser.parseChordLine("[Am]la [G la").segments
        )
    }

    @Test
    fun `directives fill the song and open, close and reference sections`() {
        val song = ChordProParser.parse(
            """
            # comment
            {Title: Abendwind}
            {alias: Wind am Abend}
            {lyricist: Anna}
            {composer: Ben}
            {key: G}
            {capo: 2}
            {tags: folk, , abend}
            loose [G]line
            {start_of_chorus}
            [C]Refrain
            {end_of_chorus}
            {sov: 2.}
            first
            {soc}
            second
            {chorus}
            {start_of_repeat}
            {repeat: 3x}
            [D]again
            {eor}
            {unknown: x}
            """.trimIndent()
        )
        assertEquals("Abendwind", song.title)
        assertEquals(listOf("Wind am Abend"), song.aliases)
        assertEquals("Anna", song.lyricist)
        assertEquals("Ben", song.composer)
        assertEquals("G", song.key)
        assertEquals(2, song.capo)
        assertEquals(listOf("folk", "abend"), song.tags)
        // The loose line before any section opens an unlabelled verse. {soc} after the "2." verse
        // starts a new chorus, and {chorus} adds a chorus with no lines. The repeat's label comes
        // from {repeat: 3x} inside it.
        assertEquals(
            listOf(
                SectionType.VERSE to null, SectionType.CHORUS to null, SectionType.VERSE to "2.",
                SectionType.CHORUS to null, SectionType.CHORUS to null, SectionType.REPEAT to "3x"
            ),
            song.sections.map { it.type to it.label }
        )
        assertEquals(listOf(1, 1, 1, 1, 0, 1), song.sections.map { it.lines.size })
        assertEquals("D", song.sections.last().lines.single().segments.first().chord)
    }

    @Test
    fun `a notes block joins lines into paragraphs and keeps other directives as text`() {
        val song = ChordProParser.parse(
            """
            {title: T}
            {note: Kurz}
            {start_of_notes}
            Erste Zeile
              zweite Zeile

            {title: kein Titel}
            {eon: x}
            {END_OF_NOTES}
            [G]la
            """.trimIndent()
        )
        assertEquals("T", song.title)
        // {note:} adds one note. Inside the notes block, lines are trimmed and joined with spaces,
        // and a blank line starts a new paragraph. Other directives, even {eon: x} with a value,
        // stay as text until a bare end-of-notes directive.
        assertEquals(listOf("Kurz", "Erste Zeile zweite Zeile", "{title: kein Titel} {eon: x}"), song.notes)
        // The line after the notes block is song content again.
        assertEquals(1, song.sections.size)
    }

    @Test
    fun `references take the last token as page and a later one replaces an earlier one`() {
        val song = ChordProParser.parse(
            """
            {title: T}
            {ref: liederbuch  drei 42}
            {ref: wb 7}
            {ref: wb 9}
            {ref: wb}
            {ref: wb seven}
            """.trimIndent()
        )
        // The last token is the page and the rest is the book name, with runs of spaces collapsed.
        // A later ref to the same book replaces the earlier one, and refs without a numeric page
        // are dropped.
        assertEquals(mapOf("liederbuch drei" to 42, "wb" to 9), song.references)
        // A lone number has no book name, so no reference is made.
        assertNull(ChordProParser.parseReference("42"))
    }
}
