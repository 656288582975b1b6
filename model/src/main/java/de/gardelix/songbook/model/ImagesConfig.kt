package de.gardelix.songbook.model

// ── Images config ─────────────────────────────────────────────────────────────

data class ImagesConfig(
    val directory: String = "./images"
)
