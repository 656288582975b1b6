/*
 * These tests render LayoutResult values into an in-memory PDF with PdfBookRenderer and read each
 * page's text back with PdfTextExtractor. The first argument of LayoutResult is the number of
 * table-of-contents pages placed before the song pages, which is why the song pages start at index
 * 2 in the first two tests. The last test reads the raw content stream to compare text baselines.
 */
package de.gardelix.songbook.renderer.pdf

import com.lowagie.text.pdf.PdfReader
import com.lowagie.text.pdf.parser.PdfTextExtractor
import de.gardelix.songbook.model.BookConfig
import de.gardelix.songbook.model.LayoutConfig
import de.gardelix.songbook.model.LayoutResult
import de.gardelix.songbook.model.LineSegment
import de.gardelix.songbook.model.PageContent.SongPage
import de.gardelix.songbook.model.ReferenceBook
import de.gardelix.songbook.model.SectionType
import de.gardelix.songbook.model.Song
import de.gardelix.songbook.model.SongLine
import de.gardelix.songbook.model.SongSection
import de.gardelix.songbook.model.TocEntry
import java.io.ByteArrayOutputStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class PdfBookRendererTest {

    private fun render(layout: LayoutResult, config: BookConfig = BookConfig()): List<String> {
        val out = ByteArrayOutputStream()
        PdfBookRenderer().render(layout, config, out)
        val reader = PdfReader(out.toByteArray())
        return (1..reader.numberOfPages).map { PdfTextExtractor(reader).getTextFromPage(it) }
    }

    @Test
    fun `a two-page song continues on its second page and ends there with notes, metadata and references`() {
        // Seven verses of four lines each are too many for one page, so the renderer must continue
        // the song on a second page.
        val lines = (1..7).map { verse -> (1..4).map { "Strophe $verse Zeile $it" } }
        val song = Song(
            "Die lange Reise", lyricist = "Paul", notes = listOf("Leise singen."), references = mapOf("wb" to 40),
            sections = lines.map { verse -> SongSection(SectionType.VERSE, lines = verse.map { SongLine(listOf(LineSegment("D", it))) }) }
        )
        val config = BookConfig(
            layout = LayoutConfig(metadataPosition = "bottom"),
            referenceBooks = listOf(ReferenceBook("wb", "Wanderbuch", "WB"))
        )
        // Two table-of-contents pages plus two song pages give the four pages checked below.
        val pages = render(LayoutResult(2, listOf(SongPage(song, 0), SongPage(song, 1)), listOf(TocEntry(song.title, 3))), config)

        assertEquals(4, pages.size)
        val (first, second) = pages[2] to pages[3]
        assertTrue(lines.flatten().all { it in first || it in second })
        assertTrue("Strophe 1 Zeile 1" in first)
        assertTrue("Strophe 7 Zeile 4" in second && "Strophe 7 Zeile 4" !in first)
        // The notes, the lyricist line and the reference abbreviation appear only on the song's
        // last page.
        for (lastPageOnly in listOf("Leise singen.", "T: Paul", "WB")) {
            assertTrue(lastPageOnly in second)
            assertFalse(lastPageOnly in first)
        }
    }

    @Test
    fun `a table of contents that flows onto two pages is not padded past tocPages`() {
        val song = Song("Zugvogel", sections = listOf(SongSection(SectionType.VERSE, lines = listOf(SongLine(listOf(LineSegment(null, "la")))))))
        // The 79 entries are zero-padded so that "Lied 79" matches only its own entry, and they
        // overflow the first table-of-contents page.
        val entries = (1..79).map { TocEntry("Lied %02d".format(it), 3) }
        val pages = render(LayoutResult(2, listOf(SongPage(song, 0)), entries))

        assertTrue("Lied 79" in pages[1] && "Lied 79" !in pages[0])
        // Three pages means two table-of-contents pages and one song page, with no padding beyond
        // tocPages.
        assertEquals(3, pages.size)
        assertTrue("Zugvogel" in pages[2])
    }

    @Test
    fun `the repeat start marker stands above the first line of the repeat, not on it`() {
        val song = Song("Bergpfad", sections = listOf(SongSection(SectionType.REPEAT, lines = listOf(SongLine(listOf(LineSegment(null, "Hoch hinauf")))))))
        val out = ByteArrayOutputStream()
        PdfBookRenderer().render(LayoutResult(0, listOf(SongPage(song, 0)), emptyList()), BookConfig(), out)
        // The raw content stream is decoded as ISO-8859-1 so that Tm operators and text strings
        // can be matched as text.
        val content = String(PdfReader(out.toByteArray()).getPageContent(1), Charsets.ISO_8859_1)
        // The capture is the last operand before Tm, which is the y coordinate of the text shown
        // right after it.
        fun baseline(text: String) = Regex("""(\S+) Tm\s*\(${Regex.escape(text)}\)""").find(content)!!.groupValues[1].toFloat()

        // In PDF, y grows upward, so the ":" marker must sit at least one lyrics font size above
        // the first line of the repeat.
        assertTrue(baseline(":") - baseline("Hoch hinauf") >= BookConfig().fonts.lyrics.size)
    }
}
