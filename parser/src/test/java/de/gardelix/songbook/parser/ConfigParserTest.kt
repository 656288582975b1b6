/*
 * These tests check that ConfigParser maps YAML with snake_case keys onto BookConfig and its
 * nested configs, ignoring unknown keys and keeping defaults where keys are absent.
 */
package de.gardelix.songbook.parser

import de.gardelix.songbook.model.BookConfig
import de.gardelix.songbook.model.ReferenceBook
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ConfigParserTest {

    @Test
    fun `snake_case keys fill the config and unknown keys are ignored`() {
        val config = ConfigParser.parse(
            """
            book:
              title: Mein Buch
              unknown_key: 1
            layout:
              margins:
                inner: 25
              chord_line_spacing: 2
              metadata_position: bottom
            reference_books:
              - id: wb
                name: Wanderbuch
                abbreviation: WB
            fonts:
              chords:
                size: 11
            toc:
              highlight_column: WB
            foreword:
              file: vorwort.txt
            """.trimIndent()
        )
        assertEquals("Mein Buch", config.book.title)
        assertEquals(25f, config.layout.margins.inner)
        // The top margin is not given, so its default of 15 stays beside the given inner margin.
        assertEquals(15f, config.layout.margins.top)
        assertEquals(2f, config.layout.chordLineSpacing)
        assertEquals("bottom", config.layout.metadataPosition)
        assertEquals(listOf(ReferenceBook("wb", "Wanderbuch", "WB")), config.referenceBooks)
        // An integer YAML value is read into a Float field.
        assertEquals(11f, config.fonts.chords.size)
        assertEquals("WB", config.toc.highlightColumn)
        assertEquals("vorwort.txt", config.foreword?.file)
    }

    @Test
    fun `missing sections take their defaults and the foreword stays null`() {
        val config = ConfigParser.parse("songs:\n  order: file\n")
        // Comparing against a default BookConfig with only songs.order changed shows that every
        // other section keeps its defaults.
        assertEquals(BookConfig().copy(songs = BookConfig().songs.copy(order = "file")), config)
        assertNull(config.foreword)
    }
}
