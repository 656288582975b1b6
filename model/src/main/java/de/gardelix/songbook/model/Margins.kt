/*
 * Page margins as floats, where the inner edge defaults to 20, wider than the outer edge's 12.
 */
package de.gardelix.songbook.model

data class Margins(
    val top: Float = 15f,
    val bottom: Float = 15f,
    val inner: Float = 20f,  // binding edge (larger)
    val outer: Float = 12f
)
