/*
 * Builds the alphabetical table of contents from the finished page list. Pages are numbered from
 * just after tocStartPage, and each song's first page is recorded under its title. Each title then
 * yields one entry plus one entry per alias, and their reference keys are renamed to the
 * configured abbreviations. estimateTocPages gives an even page count for sizing the table
 * beforehand.
 */
package de.gardelix.songbook.layout

import de.gardelix.songbook.model.BookConfig
import de.gardelix.songbook.model.PageContent
import de.gardelix.songbook.model.Song
import de.gardelix.songbook.model.TocEntry

class TocGenerator(private val config: BookConfig) {
    
    fun generate(pages: List<PageContent>, tocStartPage: Int): List<TocEntry> {
        val entries = mutableListOf<TocEntry>()
        
        // Pre-map abbreviations from configured reference books
        val refAbbreviations = config.referenceBooks.associate { it.id to it.abbreviation }
        
        // Find page numbers for each song
        val songPages = mutableMapOf<String, Int>()
        // Page number is index + tocStartPage + 1, so with tocStartPage 2, index 0 is page 3.
        val pagesWithNumbers = pages.mapIndexed { index, page ->
            index + tocStartPage + 1 to page
        }
        
        // For two-page songs, find the first page (pageIndex == 0)
        pagesWithNumbers.forEach { (pageNum, page) ->
            if (page is PageContent.SongPage && page.pageIndex == 0) {
                // Keyed by title, so if two songs share a title, the later page number overwrites
                // the earlier one and only one entry results.
                songPages[page.song.title] = pageNum
            }
        }

        songPages.forEach { (title, pageNum) ->
            // Find the song object for this title
            val songPage = pages.filterIsInstance<PageContent.SongPage>().find { it.song.title == title && it.pageIndex == 0 }
            if (songPage != null) {
                val song = songPage.song
                
                // Map references using configured abbreviations
                val tocReferences = song.references.mapKeys { (refId, _) ->
                    refAbbreviations[refId] ?: refId
                }

                entries.add(TocEntry(title, pageNum, references = tocReferences))
                // Aliases share the song's page and references and are flagged isAlias.
                song.aliases.forEach { alias ->
                    entries.add(TocEntry(alias, pageNum, isAlias = true, references = tocReferences))
                }
            }
        }

        // Lowercasing makes the sort case-insensitive; the sort is stable, so equal titles keep
        // insertion order.
        return entries.sortedBy { it.title.lowercase() }
    }

    fun estimateTocPages(songs: List<Song>): Int {
        val totalEntries = songs.sumOf { 1 + it.aliases.size }
        // Integer division by 40 plus one, then rounded up to even. For example, 85 entries give 3
        // pages, which become 4; 39 entries give 1, which becomes 2.
        val pages = totalEntries / 40 + 1
        return if (pages % 2 == 0) pages else pages + 1 // Ensure TOC pages are even
    }
}
