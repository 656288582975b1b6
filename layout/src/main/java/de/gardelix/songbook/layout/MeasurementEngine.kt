/*
 * Estimates how tall a song will print, in millimetres, and whether it fits one page or needs two.
 * measure adds up the song's parts from top to bottom: title, metadata lines, each section's label
 * and lines, notes and references. Each part is a FontMetrics line height times a fixed factor,
 * plus configured spacings. The total is then compared with the usable page height.
 */
package de.gardelix.songbook.layout

import de.gardelix.songbook.model.BookConfig
import de.gardelix.songbook.model.FontMetrics
import de.gardelix.songbook.model.MeasuredSong
import de.gardelix.songbook.model.SectionType
import de.gardelix.songbook.model.Song
import kotlin.math.ceil
import kotlin.math.max

class MeasurementEngine(
    private val fontMetrics: FontMetrics,
    private val config: BookConfig
) {
    /**
     * Usable height is a fixed 210 minus the top and bottom margins; for example, margins of 15
     * and 20 leave 175 mm.
     */
    private val contentHeightMm: Float =
        210f - config.layout.margins.top - config.layout.margins.bottom

    fun measure(song: Song): MeasuredSong {
        var heightMm = 0f

        heightMm += fontMetrics.measureLineHeight(config.fonts.title, config.fonts.title.size) * 1.5f

        if (song.composer != null || song.lyricist != null) {
            val metaHeight = fontMetrics.measureLineHeight(config.fonts.metadata, config.fonts.metadata.size)
            val isGerman = config.layout.metadataLabels == "german"
            // German labels with a different lyricist and composer use two metadata lines. With
            // metaHeight 4 that adds 14.4 mm instead of 7.2 mm.
            if (isGerman && song.lyricist != null && song.composer != null && song.lyricist != song.composer) {
                heightMm += metaHeight * 1.8f * 2
            } else {
                heightMm += metaHeight * 1.8f
            }
        }

        if (song.key != null || song.capo != null) {
            heightMm += fontMetrics.measureLineHeight(config.fonts.metadata, config.fonts.metadata.size) * 1.8f
        }

        heightMm += 1.5f

        song.sections.forEach { section ->
            if (section.label != null || section.type == SectionType.CHORUS) {
                heightMm += fontMetrics.measureLineHeight(config.fonts.metadata, config.fonts.metadata.size) * 1.5f
            }
            // An empty chorus reserves one metadata line at 1.8 times the line height in place of
            // its lines.
            if (section.type == SectionType.CHORUS && section.lines.isEmpty()) {
                heightMm += fontMetrics.measureLineHeight(config.fonts.metadata, config.fonts.metadata.size) * 1.8f
            } else {
                section.lines.forEach { line ->
                    if (line.imagePath != null) {
                        // Image lines count as a fixed 40 mm plus a 2 mm gap, whatever the real
                        // image size.
                        val targetHeightMm = 40f
                        heightMm += targetHeightMm
                        heightMm += 2f
                    } else {
                        val hasChords = line.segments.any { it.chord != null }
                        val textHeight = fontMetrics.measureLineHeight(config.fonts.lyrics, config.fonts.lyrics.size)
                        if (hasChords) {
                            val chordHeight = fontMetrics.measureLineHeight(config.fonts.chords, config.fonts.chords.size)
                            // A chord line sits above the lyric line. With chord height 3, spacing
                            // 1 and text 4, this adds 8 mm, then the 0.35 mm line gap.
                            heightMm += chordHeight + config.layout.chordLineSpacing + textHeight
                        } else {
                            heightMm += textHeight
                        }
                        heightMm += 0.35f
                    }
                }
            }
            heightMm += config.layout.verseSpacing
        }

        if (song.notes.isNotEmpty()) {
            heightMm += 1.5f
            val notesHeight = fontMetrics.measureLineHeight(config.fonts.metadata, config.fonts.metadata.size) * 1.5f
            // Note wrapping uses a column width of 148 minus the inner and outer margins.
            val colWidthMm = 148f - config.layout.margins.inner - config.layout.margins.outer
            song.notes.forEachIndexed { idx, note ->
                val noteWidth = fontMetrics.measureTextWidth(note, config.fonts.metadata, config.fonts.metadata.size)
                // The wrapped line count is the width over the column width, rounded up and at
                // least 1. For example, width 250 with a 118 mm column gives 3 lines.
                val estimatedLines = max(1, ceil(noteWidth / colWidthMm).toInt())
                heightMm += notesHeight * estimatedLines
                // The 0.3-line gap goes only between notes, not after the last one.
                if (idx < song.notes.size - 1) {
                    heightMm += notesHeight * 0.3f
                }
            }
        }

        // References take space only when the config lists books and the song has references: two
        // lines at 1.4 plus half a line.
        if (config.referenceBooks.isNotEmpty() && song.references.isNotEmpty()) {
            val refHeight = fontMetrics.measureLineHeight(config.fonts.metadata, config.fonts.metadata.size)
            heightMm += refHeight * 1.4f * 2
            heightMm += refHeight * 0.5f
        }

        // Any overflow counts as exactly two pages; no third page is ever reported.
        val pageCount = if (heightMm <= contentHeightMm) 1 else 2
        return MeasuredSong(song, heightMm, pageCount)
    }
}
