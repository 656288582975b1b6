/*
 * Renders a laid-out songbook into a PDF using the com.lowagie PDF library. render opens a
 * Document whose page size and margins come from the config, with margins converted from
 * millimetres to points. It draws the table of contents and pads it to tocPages, then walks
 * layout.pages in order. For each page it mirrors the margins by page parity, hands the page kind
 * to a helper and stamps a page number. A song split over several pages carries its position
 * through nextSection: renderSongPage returns the first section it did not draw, and the song's
 * next page starts there. Text goes straight onto the writer's direct content at absolute
 * coordinates, moving down from the content top, and wrapText and sectionHeight supply the
 * measurements that the page breaks depend on.
 */
package de.gardelix.songbook.renderer.pdf

import com.lowagie.text.Document
import com.lowagie.text.Element
import com.lowagie.text.Image
import com.lowagie.text.PageSize
import com.lowagie.text.Rectangle
import com.lowagie.text.pdf.BaseFont
import com.lowagie.text.pdf.PdfContentByte
import com.lowagie.text.pdf.PdfWriter

import de.gardelix.songbook.model.BookConfig
import de.gardelix.songbook.model.BookRenderer
import de.gardelix.songbook.model.Foreword
import de.gardelix.songbook.model.LayoutResult
import de.gardelix.songbook.model.PageContent
import de.gardelix.songbook.model.SectionType
import de.gardelix.songbook.model.Song
import de.gardelix.songbook.model.SongSection

import java.awt.Color
import java.io.OutputStream
import mu.KotlinLogging

/**
 * Used only by renderInlineImage, to report images it could not draw.
 */
private val logger = KotlinLogging.logger {}

/**
 * Holds no state between render calls; every helper object and counter is created inside render.
 */
class PdfBookRenderer : BookRenderer {

    override fun render(layout: LayoutResult, config: BookConfig, output: OutputStream) {
        // One metrics instance is shared by the line, TOC and decorator renderers, so they all
        // measure with the same fonts.
        val fontMetrics = PdfFontMetrics()
        val lineRenderer = ChordLyricRenderer(fontMetrics, config)
        val tocRenderer = TocRenderer(fontMetrics, config)
        val decorator = PageDecorator(fontMetrics, config)

        // Any format string other than exactly "A5" falls back to A4.
        val pageSize = if (config.book.format == "A5") PageSize.A5 else PageSize.A4
        // Convert millimetres to points
        val marginInner = config.layout.margins.inner / 0.3528f
        // Each margin divides by 0.3528 mm per point, e.g. 15 mm becomes about 42.5 pt;
        // renderSongPage and sectionHeight reuse the same factor.
        val marginOuter = config.layout.margins.outer / 0.3528f
        val marginTop = config.layout.margins.top / 0.3528f
        val marginBottom = config.layout.margins.bottom / 0.3528f

        // These margins suit a right-hand page; the loop below sets them again for every body
        // page.
        val document = Document(pageSize, marginInner, marginOuter, marginTop, marginBottom)
        // The writer is bound to the document and stream before open(), so everything added
        // afterwards goes to output.
        val writer = PdfWriter.getInstance(document, output)
        document.open()

        // Render TOC
        if (layout.tocEntries.isNotEmpty()) {
            // The TOC renderer adds its table through the document, so writer.pageNumber
            // afterwards shows how many pages the table used.
            tocRenderer.render(document, writer, layout.tocEntries)
            // The table flows onto further pages by itself; empty pages pad it up to tocPages.
            repeat(layout.tocPages - writer.pageNumber) {
                document.newPage()
                val cb = writer.directContent
                // The empty text block gives the padding page some content, so the library does
                // not drop it as blank on the next newPage().
                cb.beginText()
                cb.endText()
            }
            // Leaves the last TOC page, so body content never shares a page with the table.
            document.newPage()
        }

        // Body numbering continues after the TOC, e.g. tocPages 4 makes the first body page number
        // 5, a right-hand page.
        var currentPageNum = layout.tocPages + 1
        // The first section that the second page of a two-page song starts with.
        var nextSection = 0

        // A song's pages must follow one another with rising pageIndex, because nextSection is
        // carried over only from the page just before.
        for (pageContent in layout.pages) {
            // Odd numbers are right-hand pages: page 5 is right, page 6 is left.
            val isRightPage = currentPageNum % 2 == 1
            // Set margins for mirrored pages
            if (isRightPage) {
                // setMargins takes effect on the following newPage(), so the margins must be
                // chosen before it.
                document.setMargins(marginInner, marginOuter, marginTop, marginBottom)
            } else {
                // On left pages the inner and outer margins swap, so the inner margin always faces
                // the fold.
                document.setMargins(marginOuter, marginInner, marginTop, marginBottom)
            }
            // The margins chosen just above apply to the page started here.
            document.newPage()

            val cb = writer.directContent
            // Subtracting both margins makes the width the same on both page sides.
            val contentWidth = pageSize.width - marginInner - marginOuter
            // PDF y grows upward from the bottom edge, so drawing starts at this value and helpers
            // decrease y as they go down.
            val contentTop = pageSize.height - marginTop

            when (pageContent) {
                is PageContent.SongPage -> {
                    // The text's left edge follows the mirrored margins: inner on right pages,
                    // outer on left pages.
                    val leftX = if (isRightPage) marginInner else marginOuter
                    // A page is the song's last when no SongPage for the same song with the next
                    // pageIndex appears in layout.pages; the `!in` check scans the whole list for
                    // each song page.
                    val isLastPage = PageContent.SongPage(pageContent.song, pageContent.pageIndex + 1) !in layout.pages
                    // A song's first page starts at section 0; a later page resumes where the
                    // previous one stopped, e.g. page 0 drew sections 0–3 and returned 4, so page
                    // 1 starts at 4.
                    val firstSection = if (pageContent.pageIndex == 0) 0 else nextSection
                    // The returned index is kept for the song's next page.
                    nextSection = renderSongPage(cb, lineRenderer, fontMetrics, config, pageContent.song, pageContent.pageIndex, firstSection, isLastPage, contentTop, leftX, contentWidth)
                }
                is PageContent.FillerImage -> {
                    // Filler images go through document.add, so the document's flow places them
                    // within the current margins instead of at absolute coordinates.
                    renderFillerImage(document, pageContent.imagePath, pageSize)
                }
                is PageContent.BlankPage -> {
                    // Just empty
                    cb.beginText()
                    // The empty text block keeps the page as used; the page number below is still
                    // drawn on it.
                    cb.endText()
                }
                is PageContent.ForewordPage -> {
                    val leftX = if (isRightPage) marginInner else marginOuter
                    // Uses the same mirrored left edge as song pages.
                    renderForewordPage(cb, fontMetrics, config, pageContent.foreword, pageContent.pageIndex, contentTop, leftX, contentWidth)
                }
            }

            // Page number
            decorator.addPageNumber(cb, currentPageNum, pageSize.width, pageSize.height)
            // Advances for every page kind, so blank, filler and foreword pages all count in the
            // numbering.
            currentPageNum++
        }

        // Closing the document finishes the PDF and writes its remaining data to output.
        document.close()
    }

    /**
     * Draws the sections from firstSection on. A page that the song continues on stops before the
     * first section that does not fit above the bottom margin; returns the index of the first
     * section not drawn.
     */
    private fun renderSongPage(
        cb: PdfContentByte, lineRenderer: ChordLyricRenderer, fontMetrics: PdfFontMetrics,
        config: BookConfig, song: Song, pageIndex: Int, firstSection: Int, isLastPage: Boolean,
        contentTop: Float, leftX: Float, contentWidth: Float
    ): Int {
        // y moves down from the content top; each text line is set with its baseline at y minus
        // the font size, so the glyphs hang below y.
        var y = contentTop
        // Any value other than "bottom" keeps the composer and lyricist lines under the title.
        val metaAtBottom = config.layout.metadataPosition == "bottom"

        // Title (only on first page of a song)
        if (pageIndex == 0) {
            val titleFont = fontMetrics.getBaseFont(config.fonts.title)
            val titleSize = config.fonts.title.size

            cb.beginText()
            cb.setFontAndSize(titleFont, titleSize)
            cb.setColorFill(Color.BLACK)
            cb.setTextMatrix(leftX, y - titleSize)
            cb.showText(song.title)
            cb.endText()
            // The title takes 1.5 times its size, e.g. a 20 pt title moves y down 30 pt.
            y -= titleSize * 1.5f

            // Metadata at top (default)
            if (!metaAtBottom) {
                // Each metadata line advances 1.8 times the metadata size.
                val metaParts = buildMetadataLines(song, config)
                if (metaParts.isNotEmpty()) {
                    val metaFont = fontMetrics.getBaseFont(config.fonts.metadata)
                    val metaSize = config.fonts.metadata.size
                    for (line in metaParts) {
                        cb.beginText()
                        cb.setFontAndSize(metaFont, metaSize)
                        cb.setColorFill(Color.GRAY)
                        cb.setTextMatrix(leftX, y - metaSize)
                        cb.showText(line)
                        cb.endText()
                        y -= metaSize * 1.8f
                    }
                }
            }

            // Key and capo
            val parts = mutableListOf<String>()
            // The key and capo line is drawn on the first page whatever metadataPosition says.
            song.key?.let { parts.add("Tonart: $it") }
            song.capo?.let { parts.add("Capo: $it") }

            if (parts.isNotEmpty()) {
                val metaFont = fontMetrics.getBaseFont(config.fonts.metadata)
                val metaSize = config.fonts.metadata.size
                cb.beginText()
                cb.setFontAndSize(metaFont, metaSize)
                cb.setColorFill(Color.GRAY)
                cb.setTextMatrix(leftX, y - metaSize)
                // Joined into one line, e.g. "Tonart: G | Capo: 2".
                cb.showText(parts.joinToString(" | "))
                cb.endText()
                y -= metaSize * 1.8f
            }

            // Adds a 4 pt gap before the first section.
            y -= 4f
        }

        // The same bottom margin in points as the document uses; every section on a page that the
        // song continues on must end above it.
        val bottom = config.layout.margins.bottom / 0.3528f
        var next = firstSection
        for (section in song.sections.drop(firstSection)) {
            // On the song's last page the check is skipped, so all remaining sections are drawn.
            // Elsewhere, with y = 150, bottom = 56.7 and a section 100 pt tall, 50 < 56.7 breaks.
            // If the first section on the page does not fit, nothing is drawn and firstSection is
            // returned.
            if (!isLastPage && y - sectionHeight(section, lineRenderer, config) < bottom) break
            // Counts drawn sections, so after the loop it is the index just past the last section
            // drawn.
            next++
            // Section label (explicit labels and choruses only)
            if (section.label != null || section.type == SectionType.CHORUS) {
                // An explicit label wins; an unlabelled chorus is titled "Refrain".
                val label = section.label ?: when (section.type) {
                    SectionType.CHORUS -> "Refrain"
                    SectionType.REPEAT -> "Wiederholung"
                    else -> null
                }
                if (label != null) {
                    val metaFont = fontMetrics.getBaseFont(config.fonts.metadata)
                    val metaSize = config.fonts.metadata.size
                    cb.beginText()
                    cb.setFontAndSize(metaFont, metaSize)
                    cb.setColorFill(Color.DARK_GRAY)
                    cb.setTextMatrix(leftX, y - metaSize)
                    cb.showText(label)
                    cb.endText()
                    // Advances 1.5 times the metadata size, matching the label term in
                    // sectionHeight.
                    y -= metaSize * 1.5f
                }
            }

            // Refrain reference (chorus without lines)
            if (section.type == SectionType.CHORUS && section.lines.isEmpty()) {
                val metaFont = fontMetrics.getBaseFont(config.fonts.metadata)
                val metaSize = config.fonts.metadata.size
                cb.beginText()
                cb.setFontAndSize(metaFont, metaSize)
                cb.setColorFill(Color.DARK_GRAY)
                cb.setTextMatrix(leftX, y - metaSize)
                cb.showText("(Refrain)")
                cb.endText()
                y -= metaSize * 1.8f
                continue
            }

            // Repeat block start marker
            if (section.type == SectionType.REPEAT) {
                val metaFont = fontMetrics.getBaseFont(config.fonts.metadata)
                val metaSize = config.fonts.metadata.size
                cb.beginText()
                cb.setFontAndSize(metaFont, metaSize)
                cb.setColorFill(Color.DARK_GRAY)
                cb.setTextMatrix(leftX, y - metaSize)
                cb.showText("│:")
                cb.endText()
                y -= metaSize * 1.5f
            }

            // Lines
            for (line in section.lines) {
                val imgPath = line.imagePath
                // Image lines advance by whatever height renderInlineImage returns.
                if (imgPath != null) {
                    // Inline notation image
                    y -= renderInlineImage(cb, imgPath, leftX, y, contentWidth)
                } else {
                    val lineHeight = lineRenderer.renderLine(cb, line, leftX, y, contentWidth)
                    // Text lines advance by the renderer's height plus 1 pt, the same amount that
                    // sectionHeight adds for each line.
                    y -= lineHeight + 1f
                }
            }

            // Repeat block end marker
            if (section.type == SectionType.REPEAT) {
                val metaFont = fontMetrics.getBaseFont(config.fonts.metadata)
                val metaSize = config.fonts.metadata.size
                cb.beginText()
                cb.setFontAndSize(metaFont, metaSize)
                cb.setColorFill(Color.DARK_GRAY)
                cb.setTextMatrix(leftX, y - metaSize)
                cb.showText(":│")
                cb.endText()
                y -= metaSize * 1.5f
            }

            // Verse spacing
            y -= config.layout.verseSpacing / 0.3528f
        }

        // Notes (before metadata if metadata at bottom)
        if (isLastPage && song.notes.isNotEmpty()) {
            y -= 4f
            val metaFont = fontMetrics.getBaseFont(config.fonts.metadata)
            val metaSize = config.fonts.metadata.size
            val lineH = metaSize * 1.5f
            for ((idx, note) in song.notes.withIndex()) {
                // Each note is wrapped on its own to the content width, so every note starts on a
                // new line.
                val noteLines = wrapText(note, metaFont, metaSize, contentWidth)
                for (noteLine in noteLines) {
                    cb.beginText()
                    cb.setFontAndSize(metaFont, metaSize)
                    cb.setColorFill(Color.GRAY)
                    cb.setTextMatrix(leftX, y - metaSize)
                    cb.showText(noteLine)
                    cb.endText()
                    y -= lineH
                }
                // Adds 0.3 of a line between notes, but nothing after the last one.
                if (idx < song.notes.size - 1) y -= lineH * 0.3f // spacing between paragraphs
            }
        }

        // Metadata at bottom (if configured)
        if (metaAtBottom && isLastPage) {
            val metaParts = buildMetadataLines(song, config)
            if (metaParts.isNotEmpty()) {
                y -= 4f
                val metaFont = fontMetrics.getBaseFont(config.fonts.metadata)
                val metaSize = config.fonts.metadata.size
                for (line in metaParts) {
                    // Wrap long metadata lines
                    val wrappedLines = wrapText(line, metaFont, metaSize, contentWidth)
                    for (wl in wrappedLines) {
                        cb.beginText()
                        cb.setFontAndSize(metaFont, metaSize)
                        cb.setColorFill(Color.GRAY)
                        cb.setTextMatrix(leftX, y - metaSize)
                        cb.showText(wl)
                        cb.endText()
                        y -= metaSize * 1.5f
                    }
                }
            }
        }

        // Reference page numbers (footer)
        if (config.referenceBooks.isNotEmpty() && song.references.isNotEmpty()) {
            if (isLastPage) {
                // The footer is placed from the bottom margin rather than from y, so it sits at
                // the same height on every page that has one.
                renderReferenceFooter(cb, fontMetrics, config, song, leftX, contentWidth, config.layout.margins.bottom / 0.3528f)
            }
        }
        // Returned to render, which uses it as the starting section of the song's next page.
        return next
    }

    /**
     * The height the section loop of renderSongPage draws for a section, without the verse spacing
     * after it. Images count at their 40 mm cap.
     */
    private fun sectionHeight(section: SongSection, lineRenderer: ChordLyricRenderer, config: BookConfig): Float {
        val metaSize = config.fonts.metadata.size
        // Includes the label height whenever the drawing loop would print one, e.g. a 9 pt
        // metadata font gives 13.5 pt.
        val label = if (section.label != null || section.type == SectionType.CHORUS) metaSize * 1.5f else 0f
        // A chorus without lines matches the "(Refrain)" branch: with a 9 pt font, 13.5 + 16.2 =
        // 29.7 pt.
        if (section.type == SectionType.CHORUS && section.lines.isEmpty()) return label + metaSize * 1.8f
        // Each image line counts as 40 mm (about 113.4 pt) plus 6 pt, the most renderInlineImage
        // returns for a loaded image; each text line counts as its line height plus 1 pt.
        val lines = section.lines.sumOf { line ->
            (if (line.imagePath != null) 40f / 0.3528f + 6f else lineRenderer.lineHeight(line) + 1f).toDouble()
        }.toFloat()
        // REPEAT sections add both markers, 2 × 1.5 times the metadata size.
        return label + lines + if (section.type == SectionType.REPEAT) metaSize * 3f else 0f
    }

    /**
     * Returns zero, one or two lines; the list is empty when the song has neither a lyricist nor a
     * composer.
     */
    private fun buildMetadataLines(song: Song, config: BookConfig): List<String> {
        // Any other metadataLabels value selects the short format.
        val isGerman = config.layout.metadataLabels == "german"
        val lines = mutableListOf<String>()

        if (isGerman) {
            // German format: "Worte: ... Weise: ..."
            if (song.lyricist != null && song.composer != null && song.lyricist == song.composer) {
                lines.add("Worte und Weise: ${song.lyricist}")
            } else {
                song.lyricist?.let { lines.add("Worte: $it") }
                song.composer?.let { lines.add("Weise: $it") }
            }
        } else {
            // Short format: "M: Composer / T: Lyricist"
            val parts = mutableListOf<String>()
            song.composer?.let { parts.add("M: $it") }
            song.lyricist?.let { parts.add("T: $it") }
            // The short format always fits on one line, composer first, e.g. "M: A / T: B".
            if (parts.isNotEmpty()) lines.add(parts.joinToString(" / "))
        }
        return lines
    }

    /**
     * Draws a two-row table across the content width with one equal column per reference book:
     * abbreviations on top, this song's page number in that book below, and a thin rule above both
     * rows.
     */
    private fun renderReferenceFooter(
        cb: PdfContentByte, fontMetrics: PdfFontMetrics, config: BookConfig,
        song: Song, leftX: Float, contentWidth: Float, bottomMargin: Float
    ) {
        val metaFont = fontMetrics.getBaseFont(config.fonts.metadata)
        val metaSize = config.fonts.metadata.size
        val lineHeight = metaSize * 1.4f
        // With an 8 pt font the row height is 11.2 pt, so the page-number baseline sits 5.6 pt
        // above the bottom margin and the abbreviations sit 11.2 pt higher.
        val footerY = bottomMargin + lineHeight * 0.5f
        val books = config.referenceBooks
        // The only caller first checks that referenceBooks is not empty; three books on 400 pt
        // give columns of about 133.3 pt.
        val colWidth = contentWidth / books.size

        // Upper row: book abbreviations, centred per column
        for ((i, book) in books.withIndex()) {
            val x = leftX + i * colWidth
            val abbr = book.abbreviation
            val textWidth = metaFont.getWidthPoint(abbr, metaSize)
            // Centres the text in its column: the leftover column width is split equally on both
            // sides.
            val textX = x + (colWidth - textWidth) / 2
            cb.beginText()
            cb.setFontAndSize(metaFont, metaSize)
            cb.setColorFill(Color.DARK_GRAY)
            cb.setTextMatrix(textX, footerY + lineHeight)
            cb.showText(abbr)
            cb.endText()
        }

        // Lower row: page numbers in the referenced books
        for ((i, book) in books.withIndex()) {
            val x = leftX + i * colWidth
            // A book with no entry for this song leaves a gap under its abbreviation.
            val pageNum = song.references[book.id]
            if (pageNum != null) {
                val pageText = pageNum.toString()
                val textWidth = metaFont.getWidthPoint(pageText, metaSize)
                val textX = x + (colWidth - textWidth) / 2
                cb.beginText()
                cb.setFontAndSize(metaFont, metaSize)
                cb.setColorFill(Color.DARK_GRAY)
                cb.setTextMatrix(textX, footerY)
                cb.showText(pageText)
                cb.endText()
            }
        }

        // Separator line above the footer
        cb.setLineWidth(0.3f)
        cb.setColorStroke(Color.LIGHT_GRAY)
        // The rule sits 1.5 row heights above the lower baseline, half a row above the
        // abbreviation baseline.
        cb.moveTo(leftX, footerY + lineHeight * 1.5f)
        cb.lineTo(leftX + contentWidth, footerY + lineHeight * 1.5f)
        cb.stroke()
    }

    /**
     * Draws the whole foreword on its first page: an optional bold quote at 1.1 times the body
     * size, then a rule, the paragraphs and right-aligned signatures. Later foreword pages get
     * only an empty text block, and y is never checked against the bottom margin.
     */
    private fun renderForewordPage(
        cb: PdfContentByte, fontMetrics: PdfFontMetrics, config: BookConfig,
        foreword: Foreword, pageIndex: Int, contentTop: Float, leftX: Float, contentWidth: Float
    ) {
        var y = contentTop

        // Use lyrics font for body text
        val bodyFontSpec = config.fonts.lyrics
        val font = fontMetrics.getBaseFont(bodyFontSpec)
        val fontSize = bodyFontSpec.size
        // Body lines advance 1.5 times the font size, e.g. 15 pt for a 10 pt font.
        val lineHeight = fontSize * 1.5f

        // Quote (only on first foreword page)
        val quoteText = foreword.quote
        if (pageIndex == 0 && quoteText != null) {
            val quoteFont = fontMetrics.getBaseFontBold(bodyFontSpec)
            val quoteSize = fontSize * 1.1f
            val quoteLines = wrapText(quoteText, quoteFont, quoteSize, contentWidth)
            for (line in quoteLines) {
                cb.beginText()
                cb.setFontAndSize(quoteFont, quoteSize)
                cb.setColorFill(Color.DARK_GRAY)
                cb.setTextMatrix(leftX, y - quoteSize)
                cb.showText(line)
                cb.endText()
                y -= quoteSize * 1.5f
            }
            // Leaves 6 pt above the rule and 10 pt below it.
            y -= 6f
            // Separator line
            cb.setLineWidth(0.5f)
            cb.setColorStroke(Color.GRAY)
            cb.moveTo(leftX, y)
            cb.lineTo(leftX + contentWidth, y)
            cb.stroke()
            y -= 10f
        }

        // Paragraphs
        if (pageIndex == 0) {
            for (paragraph in foreword.paragraphs) {
                val lines = wrapText(paragraph, font, fontSize, contentWidth)
                for (line in lines) {
                    cb.beginText()
                    cb.setFontAndSize(font, fontSize)
                    cb.setColorFill(Color.BLACK)
                    cb.setTextMatrix(leftX, y - fontSize)
                    cb.showText(line)
                    cb.endText()
                    y -= lineHeight
                }
                // Adds half a line after every paragraph, the last one included.
                y -= lineHeight * 0.5f // paragraph spacing
            }

            // Signature
            if (foreword.signatures.isNotEmpty()) {
                // Leaves one empty body line before the signatures.
                y -= lineHeight
                val sigFont = fontMetrics.getBaseFont(config.fonts.metadata)
                val sigSize = config.fonts.metadata.size
                for (signature in foreword.signatures) {
                    val sigWidth = sigFont.getWidthPoint(signature, sigSize)
                    cb.beginText()
                    cb.setFontAndSize(sigFont, sigSize)
                    cb.setColorFill(Color.DARK_GRAY)
                    // Right-aligns each signature by starting it at its own width short of the
                    // right content edge.
                    cb.setTextMatrix(leftX + contentWidth - sigWidth, y - sigSize)
                    cb.showText(signature)
                    cb.endText()
                    y -= sigSize * 1.8f
                }
            }
        } else {
            // Later foreword pages receive only an empty text block, so the page keeps content and
            // its number.
            cb.beginText()
            cb.endText()
        }
    }

    /**
     * Wraps greedily: each word joins the current line while the measured width still fits.
     * Splitting on single spaces turns double spaces into empty words. A word wider than maxWidth
     * gets a line of its own and runs over. Empty text returns an empty list. If "Hello world"
     * measures 120 pt at maxWidth 100, the result is ["Hello", "world"].
     */
    private fun wrapText(text: String, font: BaseFont, fontSize: Float, maxWidth: Float): List<String> {
        val words = text.split(" ")
        val lines = mutableListOf<String>()
        var currentLine = StringBuilder()

        for (word in words) {
            val testLine = if (currentLine.isEmpty()) word else "$currentLine $word"
            val testWidth = font.getWidthPoint(testLine, fontSize)
            if (testWidth <= maxWidth) {
                currentLine = StringBuilder(testLine)
            } else {
                // The guard avoids an empty line when the very first word is already too wide.
                if (currentLine.isNotEmpty()) lines.add(currentLine.toString())
                currentLine = StringBuilder(word)
            }
        }
        if (currentLine.isNotEmpty()) lines.add(currentLine.toString())
        return lines
    }

    /**
     * Returns the vertical space used: the scaled height plus 6 pt, or 5 pt if the image could not
     * be drawn.
     */
    private fun renderInlineImage(cb: PdfContentByte, imagePath: String, leftX: Float, y: Float, contentWidth: Float): Float {
        return try {
            val image = Image.getInstance(imagePath)
            val maxHeight = 40f / 0.3528f // max 40mm in points
            // scaleToFit keeps the aspect ratio within 80 % of the width and 40 mm, e.g. 320 ×
            // 113.4 pt on a 400 pt content width.
            image.scaleToFit(contentWidth * 0.8f, maxHeight)
            // Centres the image horizontally in the content area.
            val x = leftX + (contentWidth - image.scaledWidth) / 2
            // Leaves 3 pt above the image; together with the 6 pt added to the returned height,
            // this also leaves 3 pt below it.
            val actualY = y - image.scaledHeight - 3f
            image.setAbsolutePosition(x, actualY)
            cb.addImage(image)
            image.scaledHeight + 6f
        } catch (e: Exception) {
            // Any load or add failure draws nothing, logs a warning and only advances 5 pt.
            logger.warn { "Image not drawn: $imagePath (${e.message})" }
            // The 5 pt fallback is smaller than the image allowance that sectionHeight reserved
            // for this line.
            5f // fallback spacing
        }
    }

    /**
     * Scales the image to at most 70 % of the page in each direction while keeping its aspect
     * ratio. The image is added through the document flow; any failure leaves the page without it.
     */
    private fun renderFillerImage(document: Document, imagePath: String, pageSize: Rectangle) {
        try {
            val image = Image.getInstance(imagePath)
            image.scaleToFit(pageSize.width * 0.7f, pageSize.height * 0.7f)
            image.alignment = Element.ALIGN_MIDDLE
            // Placing the image through document.add puts it at the document's current flow
            // position, not at a fixed point on the page.
            document.add(image)
        } catch (_: Exception) {
            // Skip if image can't be loaded
        }
    }
}
