/*
 * Turns ChordPro-style text into a Song in a single pass over its lines, collecting metadata
 * directives, grouping chord-lyric lines into sections and gathering free-text notes. parse keeps
 * the open section (type, label, lines) and an open notes paragraph as local state. The local
 * flush helpers close them whenever a new section starts, an end directive arrives or the input
 * ends. Content lines go through parseChordLine, which pairs each bracketed chord with the lyric
 * text after it. ref values go through parseReference, and parseFile only reads a file and hands
 * its text to parse.
 */
package de.gardelix.songbook.parser

import de.gardelix.songbook.model.LineSegment
import de.gardelix.songbook.model.SectionType
import de.gardelix.songbook.model.Song
import de.gardelix.songbook.model.SongLine
import de.gardelix.songbook.model.SongSection
import java.io.File

object ChordProParser {

    fun parse(input: String): Song {
        val lines = input.lines()

        var title: String? = null
        val aliases = mutableListOf<String>()
        var lyricist: String? = null
        var composer: String? = null
        var key: String? = null
        val tags = mutableListOf<String>()
        val notes = mutableListOf<String>()
        // Keyed by book id, so a later ref naming the same book replaces the earlier page.
        val references = mutableMapOf<String, Int>()
        var capo: Int? = null

        val sections = mutableListOf<SongSection>()
        // Null means no section is open; every path that adds a line sets a type first, so lines
        // never collect without one.
        var currentType: SectionType? = null
        var currentLabel: String? = null
        var currentLines = mutableListOf<SongLine>()

        // While set, every line is note text except an end-of-notes directive; directives and '#'
        // lines inside are not interpreted.
        var inNotesBlock = false
        val currentNoteParagraph = StringBuilder()

        fun flushNoteParagraph() {
            if (currentNoteParagraph.isNotEmpty()) {
                notes.add(currentNoteParagraph.toString().trim())
                currentNoteParagraph.setLength(0)
            }
        }

        // Does nothing when no section is open, so an end directive with no matching start adds no
        // section.
        fun flushSection() {
            val type = currentType ?: return
            sections.add(SongSection(type, currentLabel, currentLines.toList()))
            currentType = null
            currentLabel = null
            currentLines = mutableListOf()
        }

        for (rawLine in lines) {
            val line = rawLine.trimEnd()

            if (inNotesBlock) {
                // Check for end of notes block
                if (line.trimStart().startsWith("{") && line.trimEnd().endsWith("}")) {
                    // Matching ignores case and inner spaces, so "{ EON }" closes the block just
                    // like "{end_of_notes}".
                    val inner = line.trim().removePrefix("{").removeSuffix("}").trim().lowercase()
                    if (inner == "end_of_notes" || inner == "eon") {
                        flushNoteParagraph()
                        inNotesBlock = false
                        continue
                    }
                }
                // Blank lines end a paragraph; other lines are joined with one space, so "first"
                // then "second" becomes "first second".
                if (line.isBlank()) {
                    flushNoteParagraph()
                } else {
                    if (currentNoteParagraph.isNotEmpty()) {
                        currentNoteParagraph.append(" ")
                    }
                    currentNoteParagraph.append(line.trim())
                }
                continue
            }

            // Skip comment lines
            if (line.trimStart().startsWith("#")) continue

            // Skip blank lines
            if (line.isBlank()) continue

            // Directive lines (start with {, end with })
            if (line.trimStart().startsWith("{") && line.trimEnd().endsWith("}")) {
                val inner = line.trim().removePrefix("{").removeSuffix("}").trim()
                // Only the first colon splits, so "{ Title : Foo: Bar }" gives directive "title"
                // and value "Foo: Bar"; "{title:}" gives an empty value rather than null.
                val colonIndex = inner.indexOf(':')
                val directive: String
                val value: String?
                if (colonIndex >= 0) {
                    directive = inner.substring(0, colonIndex).trim().lowercase()
                    value = inner.substring(colonIndex + 1).trim()
                } else {
                    directive = inner.trim().lowercase()
                    value = null
                }

                // Directive names are lowercased before matching but values keep their case;
                // unknown names are ignored.
                when (directive) {
                    "t", "title" -> title = value
                    "alias" -> if (value != null) aliases.add(value)
                    "lyricist" -> lyricist = value
                    "composer" -> composer = value
                    "key" -> key = value
                    "tags" -> if (value != null) tags.addAll(value.split(",").map { it.trim() }.filter { it.isNotEmpty() })
                    "note" -> if (value != null) notes.add(value)
                    "ref" -> {
                        if (value != null) {
                            val parsed = parseReference(value)
                            if (parsed != null) references[parsed.first] = parsed.second
                        }
                    }
                    "capo" -> capo = value?.toIntOrNull()
                    "image" -> {
                        // Embed image as a pseudo-line
                        if (value != null) {
                            // An image outside any section opens an implicit verse, so the image
                            // line stays in order with the lyrics around it.
                            if (currentType == null) currentType = SectionType.VERSE
                            currentLines.add(SongLine(imagePath = value.trim()))
                        }
                    }
                    "son", "start_of_notes" -> inNotesBlock = true
                    "eon", "end_of_notes" -> { flushNoteParagraph(); inNotesBlock = false }

                    "sov", "start_of_verse" -> {
                        // Starting a section first closes any open one, so a missing end directive
                        // does not merge two sections.
                        flushSection()
                        currentType = SectionType.VERSE
                        currentLabel = value
                    }
                    "eov", "end_of_verse" -> flushSection()

                    "soc", "start_of_chorus" -> {
                        flushSection()
                        currentType = SectionType.CHORUS
                        currentLabel = value
                    }
                    "eoc", "end_of_chorus" -> flushSection()
                    "chorus" -> {
                        flushSection()
                        // Closes the open section and appends a chorus built from its type alone,
                        // separate from any lines that follow.
                        sections.add(SongSection(SectionType.CHORUS))
                    }

                    "sor", "start_of_repeat" -> {
                        flushSection()
                        currentType = SectionType.REPEAT
                        currentLabel = value
                    }
                    "repeat" -> {
                        // Only relabels the section already open; with no open section it is
                        // ignored.
                        if (currentType != null) currentLabel = value
                    }
                    "eor", "end_of_repeat" -> flushSection()

                    else -> { /* unknown directive — ignore */ }
                }
                continue
            }

            // Chord-lyric content line
            if (currentType == null) {
                // Lines outside a section tag: treat as verse
                currentType = SectionType.VERSE
            }
            val songLine = parseChordLine(line)
            currentLines.add(songLine)
        }

        // Keeps a section and a notes paragraph still open at end of input.
        flushSection()
        flushNoteParagraph()

        // A missing title becomes an empty string; the builders are copied with toList/toMap, so
        // later changes to them cannot reach the returned Song.
        return Song(
            title = title ?: "",
            aliases = aliases.toList(),
            lyricist = lyricist,
            composer = composer,
            key = key,
            tags = tags.toList(),
            notes = notes.toList(),
            references = references.toMap(),
            capo = capo,
            sections = sections.toList(),
        )
    }

    fun parseFile(file: File): Song = parse(file.readText())

    /**
     * "Hi [G]you [C]now" gives (null, "Hi "), (G, "you "), (C, "now"); an empty line gives no
     * segments, and a line with no '[' gives one chordless segment.
     */
    internal fun parseChordLine(line: String): SongLine {
        val segments = mutableListOf<LineSegment>()
        var i = 0
        val len = line.length

        // Leading text before first chord
        if (len > 0 && line[i] != '[') {
            val nextBracket = line.indexOf('[')
            if (nextBracket < 0) {
                // No chords at all
                return SongLine(segments = listOf(LineSegment(null, line)))
            }
            segments.add(LineSegment(null, line.substring(0, nextBracket)))
            i = nextBracket
        }

        while (i < len) {
            if (line[i] == '[') {
                val closeBracket = line.indexOf(']', i)
                // For "a [G" the trailing "[G" becomes chordless text instead of a chord.
                if (closeBracket < 0) {
                    // Unclosed bracket — treat rest as text
                    segments.add(LineSegment(null, line.substring(i)))
                    break
                }
                // "[]x" yields an empty chord string, not null.
                val chord = line.substring(i + 1, closeBracket)
                val textStart = closeBracket + 1
                val nextBracket = line.indexOf('[', textStart)
                val text = if (nextBracket < 0) line.substring(textStart) else line.substring(textStart, nextBracket)
                segments.add(LineSegment(chord, text))
                // Jumping straight to the next '[' means each loop pass starts on a bracket.
                i = if (nextBracket < 0) len else nextBracket
            } else {
                // Text before next bracket
                val nextBracket = line.indexOf('[', i)
                if (nextBracket < 0) {
                    segments.add(LineSegment(null, line.substring(i)))
                    break
                } else {
                    segments.add(LineSegment(null, line.substring(i, nextBracket)))
                    i = nextBracket
                }
            }
        }

        return SongLine(segments = segments)
    }

    internal fun parseReference(value: String): Pair<String, Int>? {
        // Format: "{ref: bookId page}" e.g. "{ref: liederbuch3 42}"
        val parts = value.trim().split("\\s+".toRegex())
        // A single token, or a last token that is not an integer, gives null, and the caller then
        // records nothing.
        if (parts.size < 2) return null
        val page = parts.last().toIntOrNull() ?: return null
        val bookId = parts.dropLast(1).joinToString(" ")
        return bookId to page
    }
}
