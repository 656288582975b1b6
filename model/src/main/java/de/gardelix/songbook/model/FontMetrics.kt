package de.gardelix.songbook.model

/** Text measurement for a given font and size */
interface FontMetrics {
    /**
     * size is passed separately, so text can be measured at a size other than font.size.
     */
    fun measureTextWidth(text: String, font: FontSpec, size: Float): Float
    fun measureLineHeight(font: FontSpec, size: Float): Float
}
