/*
 * A closed set of page kinds, so a `when` over them can be exhaustive.
 */
package de.gardelix.songbook.model

sealed class PageContent {
    data class SongPage(
        val song: Song,
        val pageIndex: Int
    ) : PageContent()

    data class ForewordPage(
        val foreword: Foreword,
        val pageIndex: Int
    ) : PageContent()

    data class FillerImage(
        val imagePath: String
    ) : PageContent()

    /**
     * One shared instance, since a blank page carries no data.
     */
    data object BlankPage : PageContent()
}
