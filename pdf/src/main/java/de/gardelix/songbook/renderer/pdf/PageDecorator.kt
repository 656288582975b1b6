/*
 * Draws a page number in dark gray near the bottom of a PDF page, centred in the outer margin,
 * using the configured metadata font and size.
 */
package de.gardelix.songbook.renderer.pdf

import com.lowagie.text.pdf.PdfContentByte
import de.gardelix.songbook.model.BookConfig
import java.awt.Color

class PageDecorator(
    private val fontMetrics: PdfFontMetrics,
    private val config: BookConfig
) {
    fun addPageNumber(cb: PdfContentByte, pageNumber: Int, pageWidth: Float, pageHeight: Float) {
        val font = fontMetrics.getBaseFont(config.fonts.metadata)
        val fontSize = config.fonts.metadata.size
        val text = pageNumber.toString()
        val textWidth = font.getWidthPoint(text, fontSize)

        // Margins are in millimetres; dividing by 0.3528 gives points, so a 20 mm bottom margin
        // becomes about 56.7 pt and the baseline sits near 28.3 pt.
        val marginBottom = config.layout.margins.bottom / 0.3528f
        val marginOuter = config.layout.margins.outer / 0.3528f
        val y = marginBottom / 2

        // Place on outer side: right for odd pages, left for even
        val x = if (pageNumber % 2 == 1) {
            // Subtracting half the text width centres the number on the middle of the outer
            // margin.
            pageWidth - marginOuter / 2 - textWidth / 2
        } else {
            marginOuter / 2 - textWidth / 2
        }

        cb.beginText()
        cb.setFontAndSize(font, fontSize)
        cb.setColorFill(Color.DARK_GRAY)
        cb.setTextMatrix(x, y)
        cb.showText(text)
        cb.endText()
    }
}
