package de.gardelix.songbook.layout

import de.gardelix.songbook.model.BookConfig
import de.gardelix.songbook.model.MeasuredSong
import de.gardelix.songbook.model.PageContent
import java.io.File

class PaginationEngine(private val config: BookConfig) {

    fun paginate(measuredSongs: List<MeasuredSong>, tocPages: Int): List<PageContent> {
        val pages = mutableListOf<PageContent>()
        // Song pages follow the TOC. For example, 4 TOC pages put the first song on page 5.
        var currentPage = tocPages + 1

        val imageDir = File(config.images.directory)
        // Shuffled, so the filler order differs on each run. Unlike GapFiller, svg files are also
        // accepted.
        val images = if (imageDir.exists() && imageDir.isDirectory) {
            imageDir.listFiles { file ->
                file.extension.lowercase() in listOf("png", "jpg", "jpeg", "svg")
            }?.map { it.absolutePath }?.shuffled()?.toMutableList() ?: mutableListOf()
        } else mutableListOf()
        var imageIndex = 0

        for (ms in measuredSongs) {
            // Single-page songs take the next page, whatever its parity.
            if (ms.pageCount == 1) {
                pages.add(PageContent.SongPage(ms.song, 0))
                currentPage++
            } else {
                // Two-page spread: must start on an even (left) page.
                // If current page is even (left page), we can just place it.
                // If current page is odd (right page), we must fill with an image or blank
                // to ensure the two-page song starts on an even page number.
                val isLeftPage = (currentPage % 2 == 0)
                
                // An odd page gets a filler so the two-page song starts on an even page. Images
                // repeat through the modulo once all are used.
                if (!isLeftPage) {
                    if (images.isNotEmpty()) {
                        val imgPath = images[imageIndex % images.size]
                        pages.add(PageContent.FillerImage(imgPath))
                        imageIndex++
                    } else {
                        pages.add(PageContent.BlankPage)
                    }
                    currentPage++
                }
                
                // currentPage should now be even
                pages.add(PageContent.SongPage(ms.song, 0))
                pages.add(PageContent.SongPage(ms.song, 1))
                currentPage += 2
            }
        }
        
        return pages
    }
}
