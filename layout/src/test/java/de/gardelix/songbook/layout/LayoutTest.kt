/*
 * These are unit tests for measuring, pagination, table-of-contents generation and filler image
 * search, built from model objects and a fake FontMetrics. The fake makes widths and heights grow
 * linearly with font size, so page counts depend only on the number of lines and the default
 * config. paginate takes the number of pages that come before the songs as its second argument,
 * and the tests check where blank pages or filler images land.
 */
package de.gardelix.songbook.layout

import de.gardelix.songbook.model.BookConfig
import de.gardelix.songbook.model.FontMetrics
import de.gardelix.songbook.model.FontSpec
import de.gardelix.songbook.model.ImagesConfig
import de.gardelix.songbook.model.LineSegment
import de.gardelix.songbook.model.MeasuredSong
import de.gardelix.songbook.model.PageContent
import de.gardelix.songbook.model.PageContent.SongPage
import de.gardelix.songbook.model.ReferenceBook
import de.gardelix.songbook.model.SectionType
import de.gardelix.songbook.model.Song
import de.gardelix.songbook.model.SongLine
import de.gardelix.songbook.model.SongSection
import de.gardelix.songbook.model.TocEntry
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

class LayoutTest {

    /**
     * Width is 0.18 of the size per character, and line height is 1.2 times the size, converted
     * from points to millimetres by 0.3528.
     */
    private val metrics = object : FontMetrics {
        override fun measureTextWidth(text: String, font: FontSpec, size: Float) = text.length * size * 0.18f
        override fun measureLineHeight(font: FontSpec, size: Float) = size * 1.2f * 0.3528f
    }

    /**
     * Each verse has four lines with one chord segment each, so the verse count alone sets the
     * song's height.
     */
    private fun song(title: String, verses: Int = 1, aliases: List<String> = emptyList(), references: Map<String, Int> = emptyMap()) =
        Song(
            title, aliases = aliases, references = references,
            sections = List(verses) {
                SongSection(SectionType.VERSE, lines = List(4) { SongLine(listOf(LineSegment("G", "la la la"))) })
            }
        )

    @Test
    fun `a song taller than the content height takes two pages`() {
        val engine = MeasurementEngine(metrics, BookConfig())
        // Three verses fit on one page and four do not; forty verses are still reported as two
        // pages.
        assertEquals(1, engine.measure(song("Kurz", verses = 3)).pageCount)
        assertEquals(2, engine.measure(song("Lang", verses = 4)).pageCount)
        assertEquals(2, engine.measure(song("Sehr lang", verses = 40)).pageCount)
    }

    @Test
    fun `a two-page song on an odd page gets a filler image or a blank page first`() {
        // short takes one page and long takes two; the page count is given directly here.
        val short = MeasuredSong(song("a"), 50f, 1)
        val long = MeasuredSong(song("b"), 250f, 2)
        // The image folder does not exist, so no filler can be found and a blank page is used
        // instead.
        val noImages = PaginationEngine(BookConfig(images = ImagesConfig("/does/not/exist")))
        // Page 3 is odd: a blank page goes first. After one short song page 4 is even: no filler.
        assertEquals(listOf(PageContent.BlankPage, SongPage(long.song, 0), SongPage(long.song, 1)), noImages.paginate(listOf(long), 2))
        // The short song fills page 3, so the long song starts on page 4, an even page, and needs
        // no padding.
        assertEquals(listOf(SongPage(short.song, 0), SongPage(long.song, 0), SongPage(long.song, 1)), noImages.paginate(listOf(short, long), 2))

        val dir = Files.createTempDirectory("images").toFile()
        // Only the file name's extension matters for the search, so a one-byte file is enough.
        val image = File(dir, "bild.png").apply { writeBytes(byteArrayOf(1)) }
        val withImages = PaginationEngine(BookConfig(images = ImagesConfig(dir.path)))
        // With no pages before the songs, the first long song would start on odd page 1, so the
        // filler comes first.
        assertEquals(PageContent.FillerImage(image.absolutePath), withImages.paginate(listOf(long, long), 0)[0])
        // The filler is page 1, long takes pages 2-3, and short takes page 4, so the second long
        // song would start on odd page 5 and a filler sits at index 4.
        assertEquals(PageContent.FillerImage(image.absolutePath), withImages.paginate(listOf(long, short, long), 0)[4])
    }

    @Test
    fun `the toc lists aliases in italics at the song's page with references by abbreviation`() {
        val config = BookConfig(referenceBooks = listOf(ReferenceBook("wanderbuch", "Das Wanderbuch", "WB")))
        val a = song("beta", aliases = listOf("Alpha"), references = mapOf("wanderbuch" to 12, "other" to 3))
        val b = song("Gamma")
        // With 4 pages before the songs, b is on page 5, the blank page is 6, and a is on pages
        // 7-8, so a's entries point to 7.
        val pages = listOf(SongPage(b, 0), PageContent.BlankPage, SongPage(a, 0), SongPage(a, 1))
        // The reference to a known book is keyed by its abbreviation, while the unknown id "other"
        // is kept as it is.
        val refs = mapOf("WB" to 12, "other" to 3)
        assertEquals(
            listOf(TocEntry("Alpha", 7, isAlias = true, references = refs), TocEntry("beta", 7, references = refs), TocEntry("Gamma", 5)),
            TocGenerator(config).generate(pages, 4)
        )
    }

    @Test
    fun `the toc estimate counts 40 entries a page, rounded up to an even count`() {
        val generator = TocGenerator(BookConfig())
        // Even an empty list gives two pages, and 39 entries still fit the first two.
        assertEquals(2, generator.estimateTocPages(emptyList()))
        assertEquals(2, generator.estimateTocPages(List(39) { song("s$it") }))
        // Forty songs with one alias each make 80 entries, and the expected four pages show that
        // the estimate goes above 80/40 = 2.
        assertEquals(4, generator.estimateTocPages(List(40) { song("s$it", aliases = listOf("x")) }))
    }

    @Test
    fun `findImages lists png and jpeg files of a folder, sorted`() {
        val dir = Files.createTempDirectory("filler").toFile()
        // Extensions match regardless of case (b.PNG is kept), while svg and txt files are
        // dropped.
        listOf("b.PNG", "a.jpg", "c.jpeg", "d.svg", "e.txt").forEach { File(dir, it).writeText("x") }
        assertEquals(listOf("a.jpg", "b.PNG", "c.jpeg").map { File(dir, it).absolutePath }, GapFiller.findImages(dir.path))
        // A missing folder gives an empty list.
        assertEquals(emptyList(), GapFiller.findImages(File(dir, "missing").path))
    }
}
