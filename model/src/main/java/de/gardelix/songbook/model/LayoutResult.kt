package de.gardelix.songbook.model

// ── Layout output ─────────────────────────────────────────────────────────────

data class LayoutResult(
    val tocPages: Int,
    val pages: List<PageContent>,
    val tocEntries: List<TocEntry>
)
