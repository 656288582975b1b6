package de.gardelix.songbook.renderer.pdf

import com.lowagie.text.pdf.PdfContentByte
import de.gardelix.songbook.model.BookConfig
import de.gardelix.songbook.model.SongLine
import java.awt.Color

class ChordLyricRenderer(
    private val fontMetrics: PdfFontMetrics,
    private val config: BookConfig
) {
    /**
     * Render a SongLine at the current position.
     * Draws chords above lyrics, aligned with syllables.
     * Returns the height occupied by this line.
     */
    fun renderLine(cb: PdfContentByte, line: SongLine, x: Float, y: Float, maxWidth: Float): Float {
        // Decided once for the whole line, so every segment shares the same lyric baseline, even
        // segments without a chord.
        val hasChords = line.segments.any { it.chord != null }
        val chordFont = fontMetrics.getBaseFontBold(config.fonts.chords)
        val lyricFont = fontMetrics.getBaseFont(config.fonts.lyrics)
        val chordSize = config.fonts.chords.size
        val lyricSize = config.fonts.lyrics.size

        // Calculate vertical offsets
        // PDF y-axis goes bottom-to-top, so chords are rendered at y - chordLineHeight, lyrics at y - totalHeight
        val chordLineHeight = chordSize * 1.2f
        val totalHeight = lineHeight(line)

        // Render each segment
        var xPos = x
        val chordColor = parseColor(config.fonts.chords.color)

        for (segment in line.segments) {
            // Render chord above (if present)
            if (hasChords && segment.chord != null) {
                cb.beginText()
                cb.setFontAndSize(chordFont, chordSize)
                cb.setColorFill(chordColor)
                cb.setTextMatrix(xPos, y - chordLineHeight)
                cb.showText(segment.chord)
                cb.endText()
            }

            // Render lyric text below chord
            cb.beginText()
            cb.setFontAndSize(lyricFont, lyricSize)
            // The fill colour is reset on each segment because the chord text leaves the chord
            // colour active.
            cb.setColorFill(Color.BLACK)
            cb.setTextMatrix(xPos, y - totalHeight)
            cb.showText(segment.text)
            cb.endText()

            // Advance x by the width of this segment's text in the lyric font
            // This ensures chord alignment with the text below
            xPos += lyricFont.getWidthPoint(segment.text, lyricSize)
        }

        return totalHeight
    }

    /** The height renderLine takes for this line. */
    fun lineHeight(line: SongLine): Float {
        val lyricLineHeight = config.fonts.lyrics.size * 1.2f
        val chordLineHeight = config.fonts.chords.size * 1.2f
        // chordLineSpacing is in mm, converted to points (1mm = 2.835pt)
        val chordLyricGap = config.layout.chordLineSpacing / 0.3528f

        // Example: a 10pt chord font gives 12, a 2mm gap gives about 5.67 and a 12pt lyric font
        // gives 14.4, about 32.07pt in total. A line without chords takes only the lyric height.
        return if (line.segments.any { it.chord != null }) {
            chordLineHeight + chordLyricGap + lyricLineHeight
        } else {
            lyricLineHeight
        }
    }

    /**
     * Expects six hex digits after an optional '#'. Shorter input throws, and any digits past six
     * are ignored.
     */
    private fun parseColor(hex: String): Color {
        val clean = hex.removePrefix("#")
        val r = clean.substring(0, 2).toInt(16)
        val g = clean.substring(2, 4).toInt(16)
        val b = clean.substring(4, 6).toInt(16)
        return Color(r, g, b)
    }
}
