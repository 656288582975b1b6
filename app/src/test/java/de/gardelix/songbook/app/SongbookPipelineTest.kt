/*
 * These tests run SongbookPipeline end to end on temporary project folders made by project(), then
 * open the written PDF with PdfReader to check its page count and page resources. buildWithFiller
 * asserts that the build succeeded before it returns, so the tests that call it can rely on
 * outputFile being set. The last test checks that build and validate report the same single
 * unknown-book error for the same folder.
 */
package de.gardelix.songbook.app

import com.lowagie.text.pdf.PdfName
import com.lowagie.text.pdf.PdfReader
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class SongbookPipelineTest {

    /**
     * Five verses of four chord lines each make this song too tall for one page, so it takes two
     * pages, and that forces the filler page that buildWithFiller expects.
     */
    private val longSong = "{title: Lang}\n" + (1..5).joinToString("\n") { "{sov}\n" + "[G]la la la\n".repeat(4) + "{eov}" }

    /** A project folder with a foreword, a filler image and the given song files. */
    private fun project(vararg songs: Pair<String, String>): File {
        val dir = Files.createTempDirectory("songbook").toFile()
        File(dir, "songbook.yaml").writeText(
            """
            reference_books:
              - id: wb
                name: Wanderbuch
                abbreviation: WB
            foreword:
              file: foreword.txt
            """.trimIndent()
        )
        File(dir, "foreword.txt").writeText("> Zitat\n---\nText.\n")
        File(dir, "images").mkdir()
        // A 20x20 RGB PNG in the project's images folder gives pagination an image to use as a
        // filler; it exists only inside the temp folder, not in the working directory.
        ImageIO.write(BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "png", File(dir, "images/filler.png"))
        File(dir, "songs").mkdir()
        songs.forEach { (name, text) -> File(dir, "songs/$name").writeText(text) }
        return dir
    }

    /** TOC on 1-2, foreword on 3-4, the short songs on 5 and 6, a filler on 7, the long song on 8-9. */
    private fun buildWithFiller(): Pair<BuildResult, PdfReader> {
        val dir = project("a.cho" to "{title: Kurz}\nla", "b.cho" to "{title: Kürzer}\nla", "c.cho" to longSong)
        val result = SongbookPipeline(dir).build()
        // Passing the error list as the assertion message prints every error when the build fails.
        assertTrue(result.success, result.errors.toString())
        return result to PdfReader(result.outputFile!!.path)
    }

    @Test
    fun `the page count covers every page of the book, the foreword too`() {
        val (result, reader) = buildWithFiller()
        assertEquals(9, reader.numberOfPages)
        assertEquals(reader.numberOfPages, result.pageCount)
    }

    @Test
    fun `the filler image is read from the project folder, not the working directory`() {
        val (_, reader) = buildWithFiller()
        // Page 7 is the filler page; an XObject dictionary in its resources shows that an image
        // was drawn there.
        assertNotNull(reader.getPageN(7).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT))
    }

    @Test
    fun `a reference to an unknown book fails the build and is reported by validate`() {
        // Only wb is declared in songbook.yaml, so only the second ref should produce an error.
        val dir = project("a.cho" to "{title: A}\n{ref: wb 3}\n{ref: wbx 4}\nla")
        val result = SongbookPipeline(dir).build()

        assertFalse(result.success)
        val message = "Reference to unknown book 'wbx'. Known books: wb"
        assertEquals(listOf(message), result.errors.map { it.message })
        assertEquals("a.cho", result.errors.single().file)
        assertEquals(listOf(message), SongbookPipeline(dir).validate().map { it.message })
    }
}
