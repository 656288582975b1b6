/*
 * Writes the table of contents into an OpenPDF document: a centred heading, then a table with one
 * row per entry, sorted by lower-cased title. Each row has the title, its page number and one page
 * column per configured reference book. One column named in the configuration can be shaded grey
 * in both its header and body cells. Fonts come from the shared PdfFontMetrics, so they reuse its
 * cache.
 */
package de.gardelix.songbook.renderer.pdf

import com.lowagie.text.Document
import com.lowagie.text.Element
import com.lowagie.text.Font
import com.lowagie.text.Paragraph
import com.lowagie.text.Phrase
import com.lowagie.text.pdf.BaseFont
import com.lowagie.text.pdf.PdfPCell
import com.lowagie.text.pdf.PdfPTable
import com.lowagie.text.pdf.PdfWriter

import de.gardelix.songbook.model.BookConfig
import de.gardelix.songbook.model.TocEntry

import java.awt.Color

class TocRenderer(
    private val fontMetrics: PdfFontMetrics,
    private val config: BookConfig
) {
    /**
     * Light grey fill for every cell in the highlighted column.
     */
    private val highlightColor = Color(220, 220, 220)

    fun render(
        document: Document,
        writer: PdfWriter,
        tocEntries: List<TocEntry>
    ) {
        val tocFont = fontMetrics.getBaseFont(config.fonts.toc)
        val tocBoldFont = fontMetrics.getBaseFontBold(config.fonts.toc)
        val fontSize = config.fonts.toc.size

        val titleFont = Font(
            fontMetrics.getBaseFont(config.fonts.title), config.fonts.title.size, Font.BOLD
        )
        val titleParagraph = Paragraph("Inhaltsverzeichnis", titleFont).apply {
            alignment = Element.ALIGN_CENTER
            spacingAfter = 12f
        }
        document.add(titleParagraph)

        // Build table: Title + Seite + one column per reference book
        val refBooks = config.referenceBooks
        val numColumns = 2 + refBooks.size
        // Widths are relative. With two reference books they are 10 : 1.5 : 1.5 : 1.5, so the
        // title gets 10/14.5 ≈ 69% of the page width.
        val table = PdfPTable(numColumns).apply {
            widthPercentage = 100f
            // Title gets more width, reference columns are narrower
            val widths = FloatArray(numColumns)
            widths[0] = 10f                          // Title — wide
            widths[1] = 1.5f                         // Seite
            for (i in refBooks.indices) widths[2 + i] = 1.5f  // Reference books
            setWidths(widths)
        }

        // Resolve highlight column index ("Seite" or a reference book abbreviation)
        val highlightAbbrev = config.toc.highlightColumn
        // Turns the configured name into a column index. "Seite" gives 1, and the abbreviation of
        // the second reference book gives 3. Null or an abbreviation matching no book gives null,
        // and then no column is shaded.
        val highlightColumnIndex: Int? = when {
            highlightAbbrev == null -> null
            highlightAbbrev == "Seite" -> 1
            else -> {
                val refIndex = refBooks.indexOfFirst { it.abbreviation == highlightAbbrev }
                if (refIndex >= 0) 2 + refIndex else null
            }
        }

        // Header row
        val headerFont = Font(tocBoldFont, fontSize, Font.BOLD)
        table.addCell(headerCell("Titel", headerFont, false))
        table.addCell(headerCell("Seite", headerFont, highlightColumnIndex == 1))
        refBooks.forEachIndexed { i, book ->
            val isHighlighted = highlightColumnIndex == 2 + i
            table.addCell(headerCell(book.abbreviation, headerFont, isHighlighted))
        }
        // Marks the first added row as the header, which is repeated on each page the table runs
        // onto.
        table.headerRows = 1

        val entryFont = Font(tocFont, fontSize)
        // Only title cells of alias entries use italics; their numbers stay upright.
        val aliasFont = Font(tocFont, fontSize, Font.ITALIC)

        // sortedBy is stable, so titles that differ only in case keep their input order.
        val sortedEntries = tocEntries.sortedBy { it.title.lowercase() }
        for (entry in sortedEntries) {
            val font = if (entry.isAlias) aliasFont else entryFont
            table.addCell(entryCell(entry.title, font))
            table.addCell(entryCell(
                entry.pageNumber.toString(), entryFont, Element.ALIGN_RIGHT,
                highlightColumnIndex == 1
            ))
            // PdfPTable fills rows by cell count, so every row must add exactly numColumns cells
            // or later columns shift. A book missing from an entry's references therefore gets an
            // empty cell.
            refBooks.forEachIndexed { i, book ->
                val ref = entry.references[book.abbreviation]
                val isHighlighted = highlightColumnIndex == 2 + i
                table.addCell(entryCell(ref?.toString() ?: "", entryFont, Element.ALIGN_RIGHT, isHighlighted))
            }
        }

        document.add(table)
    }

    /**
     * No borders except a thin line under each header cell.
     */
    private fun headerCell(text: String, font: Font, isHighlighted: Boolean): PdfPCell {
        return PdfPCell(Phrase(text, font)).apply {
            borderWidth = 0f
            borderWidthBottom = 0.5f
            paddingBottom = 4f
            if (isHighlighted) backgroundColor = highlightColor
        }
    }

    /**
     * By default the cell is left-aligned and unshaded, which is what title cells use.
     */
    private fun entryCell(text: String, font: Font, alignment: Int = Element.ALIGN_LEFT, isHighlighted: Boolean = false): PdfPCell {
        return PdfPCell(Phrase(text, font)).apply {
            borderWidth = 0f
            horizontalAlignment = alignment
            paddingTop = 1f
            paddingBottom = 1f
            if (isHighlighted) backgroundColor = highlightColor
        }
    }
}
