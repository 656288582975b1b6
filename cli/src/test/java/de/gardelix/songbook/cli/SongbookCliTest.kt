/*
 * These tests run the clikt command tree in-process with test(), which captures stdout, stderr and
 * the exit status. They run it against temporary project folders that hold a songbook.yaml and a
 * songs folder. They check the build summary, the text of each page of the written PDF, and the
 * exact error list printed to stderr when build or validate fails.
 */
package de.gardelix.songbook.cli

import com.github.ajalt.clikt.core.subcommands
import com.github.ajalt.clikt.testing.test
import com.lowagie.text.pdf.PdfReader
import com.lowagie.text.pdf.parser.PdfTextExtractor
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class SongbookCliTest {

    /** The command tree that Main.kt starts. */
    private fun songbook(vararg args: String) = SongbookCli().subcommands(BuildCommand(), ValidateCommand()).test(args.toList())

    private fun project(config: String, vararg songs: Pair<String, String>): File {
        val dir = Files.createTempDirectory("songbook").toFile()
        File(dir, "songbook.yaml").writeText(config)
        File(dir, "songs").mkdir()
        songs.forEach { (name, text) -> File(dir, "songs/$name").writeText(text) }
        return dir
    }

    /**
     * Only the .cho and .crd files are taken as songs, and notes.txt is left out, so the build
     * below reports two songs.
     */
    private val goodSongs = arrayOf(
        "abend.cho" to "{title: Abendwind}\n{alias: Wind am Abend}\n{key: G}\n{soc}\n[G]Singen wir am [C]Feuer\n{eoc}\n",
        "berg.crd" to "{title: Bergpfad}\n{sov: 1.}\n[Am]Steil der Pfad\n{eov}\n{chorus}\n",
        "notes.txt" to "not a song",
    )

    @Test
    fun `build writes a readable pdf with a toc and one page per song`() {
        // The expected 4 pages are two table-of-contents pages plus one page for each of the two
        // songs.
        val dir = project("output:\n  directory: out\n  filename: buch.pdf\n", *goodSongs)
        val result = songbook("build", "-d", dir.path)

        assertEquals(0, result.statusCode, result.output)
        assertTrue("Songs: 2" in result.stdout && "Pages: 4" in result.stdout, result.stdout)
        val reader = PdfReader(File(dir, "out/buch.pdf").path)
        assertEquals(4, reader.numberOfPages)
        val text = (1..4).map { PdfTextExtractor(reader).getTextFromPage(it) }
        // The first song's alias appears on the table-of-contents page next to the titles.
        assertTrue("Inhaltsverzeichnis" in text[0] && "Wind am Abend" in text[0])
        assertTrue("Abendwind" in text[2] && "Singen wir am" in text[2])
        assertTrue("Bergpfad" in text[3] && "Steil der Pfad" in text[3])
    }

    @Test
    fun `a failed build exits with status 1 and lists every error with its file`() {
        // a.cho has a section but no title, b.cho has a title but no section, and c.cho is valid,
        // so exactly two errors are expected, each tagged with its file name.
        val dir = project("book:\n  title: Test\n", "a.cho" to "{sov}\nla\n{eov}\n", "b.cho" to "{title: B}\n", "c.cho" to "{title: C}\nla\n")
        val result = songbook("build", "-d", dir.path)

        assertEquals(1, result.statusCode)
        assertEquals(
            listOf(
                "Build failed with 2 error(s):",
                "  [a.cho] Song must have a title",
                "  [b.cho] Song must have at least one section",
            ),
            result.stderr.lines().filter { it.isNotBlank() }
        )
        // A failed build leaves no output folder behind.
        assertTrue(!File(dir, "output").exists())
    }

    @Test
    fun `validate passes a good project and lists every problem of a bad one`() {
        // This project has no output section, and validate still passes it.
        val good = songbook("validate", "-d", project("book:\n  title: Test\n", *goodSongs).path)
        assertEquals(0, good.statusCode, good.output)
        assertTrue("All songs are valid!" in good.stdout)

        // Config errors carry an empty file name, so they print with empty brackets and are listed
        // before the song errors. The outer margin of 0 and the missing toc font file are the two
        // config problems here.
        val bad = project(
            "layout:\n  margins:\n    outer: 0\nfonts:\n  toc:\n    file: fonts/missing.ttf\n",
            "a.cho" to "la\n", "b.cho" to "{title: B}\n"
        )
        val result = songbook("validate", "-d", bad.path)
        assertEquals(1, result.statusCode)
        assertEquals(
            listOf(
                "Found 4 error(s):",
                "  [] Outer margin must be greater than 0",
                "  [] Font file for 'toc' not found: ${File(bad, "fonts/missing.ttf").absolutePath}",
                "  [a.cho] Song must have a title",
                "  [b.cho] Song must have at least one section",
            ),
            result.stderr.lines().filter { it.isNotBlank() }
        )
    }
}
