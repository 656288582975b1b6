/*
 * Turns a project folder into a songbook PDF. `build` reads songbook.yaml and validates it, then
 * parses and validates every song file, and stops at the first stage that reports errors. After
 * that it measures the songs, estimates the TOC size, paginates from that offset and renders the
 * PDF into the output directory. `validate` runs the same parsing and checks but collects every
 * error instead of stopping, and renders nothing. The two methods share only `projectDir` and
 * `resolveFontPaths`.
 */
package de.gardelix.songbook.app

import de.gardelix.songbook.layout.MeasurementEngine
import de.gardelix.songbook.layout.PaginationEngine
import de.gardelix.songbook.layout.TocGenerator
import de.gardelix.songbook.model.BookConfig
import de.gardelix.songbook.model.FontSpec
import de.gardelix.songbook.model.Foreword
import de.gardelix.songbook.model.LayoutResult
import de.gardelix.songbook.model.PageContent
import de.gardelix.songbook.model.Song
import de.gardelix.songbook.parser.ChordProParser
import de.gardelix.songbook.parser.ConfigParser
import de.gardelix.songbook.parser.ForewordParser
import de.gardelix.songbook.parser.ValidationError
import de.gardelix.songbook.parser.Validator
import de.gardelix.songbook.renderer.pdf.PdfBookRenderer
import de.gardelix.songbook.renderer.pdf.PdfFontMetrics
import java.io.File
import java.io.FileOutputStream
import mu.KotlinLogging

private val logger = KotlinLogging.logger {}

class SongbookPipeline(private val projectDir: File) {

    /**
     * Each early return yields a failed BuildResult with no output file. Exceptions from
     * ConfigParser, foreword parsing, layout or rendering are not caught here and reach the
     * caller.
     */
    fun build(): BuildResult {
        // 1. Parse config
        val configFile = File(projectDir, "songbook.yaml")
        if (!configFile.exists()) {
            return BuildResult(
                success = false,
                errors = listOf(ValidationError(configFile.name, null, "songbook.yaml not found"))
            )
        }
        logger.info { "Parsing config: ${configFile.absolutePath}" }
        // Font paths are resolved before validation, so the validator and the renderer both
        // receive absolute font paths.
        val config = resolveFontPaths(ConfigParser.parse(configFile))

        // 2. Validate config
        val configErrors = Validator.validateConfig(config)
        if (configErrors.isNotEmpty()) {
            return BuildResult(success = false, errors = configErrors)
        }

        // 3. Parse songs
        val songsDir = File(projectDir, config.songs.directory)
        // Unlike `validate`, this also rejects a path that exists but is a regular file.
        if (!songsDir.exists() || !songsDir.isDirectory) {
            return BuildResult(
                success = false,
                errors = listOf(ValidationError(config.songs.directory, null, "Songs directory not found"))
            )
        }

        // listFiles returns null on an I/O error, which becomes an empty list. The extension match
        // is case-sensitive, so "Song.CHO" is skipped. Name order becomes the song order unless
        // alphabetical order is configured.
        val songFiles = songsDir.listFiles { f ->
            f.extension in listOf("chopro", "cho", "crd")
        }?.sortedBy { it.name } ?: emptyList()

        if (songFiles.isEmpty()) {
            return BuildResult(
                success = false,
                errors = listOf(ValidationError(config.songs.directory, null, "No song files found"))
            )
        }

        logger.info { "Found ${songFiles.size} song files" }

        val songs = mutableListOf<Song>()
        val allErrors = mutableListOf<ValidationError>()
        // Every file is tried even after a failure, so one run reports all bad songs. A song with
        // errors is left out, and any error stops the build below.
        for (file in songFiles) {
            try {
                val song = ChordProParser.parseFile(file)
                val songErrors = Validator.validateSong(song, config, file.name)
                if (songErrors.isNotEmpty()) {
                    allErrors.addAll(songErrors)
                } else {
                    songs.add(song)
                }
            } catch (e: Exception) {
                // If the exception has no message, the text reads "Parse error: null".
                allErrors.add(ValidationError(file.name, null, "Parse error: ${e.message}"))
            }
        }

        if (allErrors.isNotEmpty()) {
            return BuildResult(success = false, errors = allErrors)
        }

        // Sort by title when alphabetical order is configured
        val sortedSongs = if (config.songs.order == "alphabetical") {
            // Any other order value keeps file-name order. Lowercasing makes "abba" and "Abba"
            // compare equal, and the stable sort then keeps their file order.
            songs.sortedBy { it.title.lowercase() }
        } else songs

        logger.info { "Parsed ${sortedSongs.size} songs" }

        // 4. Parse foreword
        var foreword: Foreword? = null
        val fwConfig = config.foreword
        if (fwConfig != null) {
            val fwFile = File(projectDir, fwConfig.file)
            // A missing foreword file only logs a warning, so the offset is then just the TOC page
            // count.
            if (fwFile.exists()) {
                logger.info { "Parsing foreword: ${fwFile.absolutePath}" }
                foreword = ForewordParser.parseFile(fwFile)
            } else {
                logger.warn { "Foreword file not found: ${fwFile.absolutePath}" }
            }
        }

        // 5. Measure
        val fontMetrics = PdfFontMetrics()
        val measurementEngine = MeasurementEngine(fontMetrics, config)
        val measuredSongs = sortedSongs.map { measurementEngine.measure(it) }

        // 6. Generate TOC structure
        val tocGenerator = TocGenerator(config)
        // The TOC size is estimated before pagination because the song page offset depends on it.
        // For example, 2 TOC pages plus a foreword put the first song page at offset 4.
        val tocPages = tocGenerator.estimateTocPages(sortedSongs)
        val forewordPages = if (foreword != null) 2 else 0 // foreword takes two pages

        // 7. Paginate
        // The images directory is read relative to the project folder, like the fonts.
        val paginationEngine = PaginationEngine(config.copy(images = config.images.copy(directory = projectDir.resolve(config.images.directory).path)))
        // Songs start after the TOC and foreword pages. This offset must equal the pages placed
        // ahead of songPages: two foreword entries in allPages, plus the TOC, passed separately as
        // tocPages.
        val songPages = paginationEngine.paginate(measuredSongs, tocPages + forewordPages)

        // 8. Generate TOC entries
        val tocEntries = tocGenerator.generate(songPages, tocPages + forewordPages)

        // 9. Build full layout
        val allPages = mutableListOf<PageContent>()
        if (foreword != null) {
            allPages.add(PageContent.ForewordPage(foreword, 0))
            allPages.add(PageContent.ForewordPage(foreword, 1))
        }
        allPages.addAll(songPages)

        // TOC pages are not in `pages`; they are passed as a count, which is why pageCount adds
        // tocPages.
        val layout = LayoutResult(
            tocPages = tocPages,
            pages = allPages,
            tocEntries = tocEntries
        )

        logger.info { "Layout: $tocPages TOC pages, ${songPages.size} content pages" }

        // 10. Render PDF
        val outputDir = File(projectDir, config.output.directory)
        // The result of mkdirs is ignored; if the folder can't be created, FileOutputStream
        // throws.
        outputDir.mkdirs()
        val outputFile = File(outputDir, config.output.filename)

        logger.info { "Rendering PDF: ${outputFile.absolutePath}" }
        val renderer = PdfBookRenderer()
        // `use` closes the stream even when render throws, though a partly written file can
        // remain.
        FileOutputStream(outputFile).use { os ->
            renderer.render(layout, config, os)
        }

        // For example, 3 TOC pages, 2 foreword pages and 40 song pages give 42 entries in allPages
        // plus 3, so 45 pages.
        logger.info { "Build complete: ${sortedSongs.size} songs, ${allPages.size + tocPages} pages" }
        return BuildResult(
            success = true,
            outputFile = outputFile,
            songCount = sortedSongs.size,
            pageCount = allPages.size + tocPages
        )
    }

    /**
     * Returns an empty list when everything passes. Config errors do not stop the song checks. A
     * songs path that is a regular file, or a folder with no song files, adds no error here.
     */
    fun validate(): List<ValidationError> {
        val configFile = File(projectDir, "songbook.yaml")
        if (!configFile.exists()) {
            return listOf(ValidationError(configFile.name, null, "songbook.yaml not found"))
        }

        val config = resolveFontPaths(ConfigParser.parse(configFile))
        val errors = mutableListOf<ValidationError>()
        errors.addAll(Validator.validateConfig(config))

        val songsDir = File(projectDir, config.songs.directory)
        if (!songsDir.exists()) {
            errors.add(ValidationError(config.songs.directory, null, "Songs directory not found"))
            return errors
        }

        val songFiles = songsDir.listFiles { f ->
            f.extension in listOf("chopro", "cho", "crd")
        }?.sortedBy { it.name } ?: emptyList()

        for (file in songFiles) {
            try {
                val song = ChordProParser.parseFile(file)
                errors.addAll(Validator.validateSong(song, config, file.name))
            } catch (e: Exception) {
                errors.add(ValidationError(file.name, null, "Parse error: ${e.message}"))
            }
        }

        return errors
    }

    /**
     * Only the five listed font specs are touched. A spec without a file, or with an absolute
     * path, is returned as is. For example, "fonts/A.ttf" under project "/book" becomes
     * "/book/fonts/A.ttf".
     */
    private fun resolveFontPaths(config: BookConfig): BookConfig {
        // Relative font paths are resolved against the project directory
        fun resolveFile(spec: FontSpec): FontSpec {
            val file = spec.file ?: return spec
            if (File(file).isAbsolute) return spec
            return spec.copy(file = File(projectDir, file).absolutePath)
        }
        return config.copy(fonts = config.fonts.copy(
            lyrics = resolveFile(config.fonts.lyrics),
            chords = resolveFile(config.fonts.chords),
            title = resolveFile(config.fonts.title),
            metadata = resolveFile(config.fonts.metadata),
            toc = resolveFile(config.fonts.toc)
        ))
    }
}
