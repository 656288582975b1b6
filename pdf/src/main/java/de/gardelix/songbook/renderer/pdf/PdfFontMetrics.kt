/*
 * Turns a FontSpec into a cached OpenPDF BaseFont and measures text with it in millimetres. A spec
 * with a file loads that font embedded with Identity-H encoding. A spec without one maps its
 * family to a built-in CP1252 font, falling back to Helvetica. The regular and bold lookups share
 * one cache map.
 */
package de.gardelix.songbook.renderer.pdf

import com.lowagie.text.pdf.BaseFont

import de.gardelix.songbook.model.FontMetrics
import de.gardelix.songbook.model.FontSpec

import java.io.File

class PdfFontMetrics : FontMetrics {
    private val fontCache = mutableMapOf<String, BaseFont>()

    fun getBaseFont(font: FontSpec): BaseFont {
        val fontFile = font.file
        // The canonical path lets two spellings of the same font file share one cache entry.
        val cacheKey = fontFile?.let { File(it).canonicalPath } ?: font.family
        return fontCache.getOrPut(cacheKey) {
            if (fontFile != null) {
                val file = File(fontFile)
                // getOrPut stores a value only after the lambda returns, so a missing file throws
                // here and leaves nothing cached.
                require(file.exists()) { "Font file not found: ${file.absolutePath}" }
                BaseFont.createFont(file.absolutePath, BaseFont.IDENTITY_H, true)
            } else {
                val pdfFontName = when (font.family.lowercase()) {
                    "times new roman", "times" -> BaseFont.TIMES_ROMAN
                    "courier" -> BaseFont.COURIER
                    "helvetica" -> BaseFont.HELVETICA
                    else -> BaseFont.HELVETICA
                }
                BaseFont.createFont(pdfFontName, BaseFont.CP1252, false)
            }
        }
    }

    fun getBaseFontBold(font: FontSpec): BaseFont {
        // File fonts have no bold variant here, so bold requests get the regular face.
        if (font.file != null) return getBaseFont(font) // custom fonts don't auto-bold
        val cacheKey = "${font.family}_bold"
        return fontCache.getOrPut(cacheKey) {
            val pdfFontName = when (font.family.lowercase()) {
                "times new roman", "times" -> BaseFont.TIMES_BOLD
                "courier" -> BaseFont.COURIER_BOLD
                "helvetica" -> BaseFont.HELVETICA_BOLD
                else -> BaseFont.HELVETICA_BOLD
            }
            BaseFont.createFont(pdfFontName, BaseFont.CP1252, false)
        }
    }

    override fun measureTextWidth(text: String, font: FontSpec, size: Float): Float {
        val baseFont = getBaseFont(font)
        // getWidthPoint returns points, and one point is about 0.3528 mm, so 100 pt becomes 35.28
        // mm.
        return baseFont.getWidthPoint(text, size) * 0.3528f
    }

    override fun measureLineHeight(font: FontSpec, size: Float): Float {
        // Size-based approximation, converted from points to millimetres
        return size * 1.2f * 0.3528f
    }
}
