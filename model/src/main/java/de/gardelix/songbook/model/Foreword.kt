/*
 * Holds foreword content as an optional quote plus lists of paragraphs and signatures, both empty
 * by default.
 */
package de.gardelix.songbook.model

data class Foreword(
    val quote: String? = null,
    val paragraphs: List<String> = emptyList(),
    val signatures: List<String> = emptyList()
)
