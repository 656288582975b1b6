package de.gardelix.songbook.model

/**
 * The three placement options are plain strings rather than enums, so construction never rejects
 * an unknown value.
 */
data class LayoutConfig(
    val margins: Margins = Margins(),
    val chordLineSpacing: Float = 3f,
    val verseSpacing: Float = 4f,
    /** Where page numbers are placed, e.g. `bottom-outer`. */
    val pageNumberPosition: String = "bottom-outer",
    /** How the metadata labels are written, e.g. `abbreviated`. */
    val metadataLabels: String = "abbreviated",
    /** Where the metadata line is placed, e.g. `top`. */
    val metadataPosition: String = "top"
)
