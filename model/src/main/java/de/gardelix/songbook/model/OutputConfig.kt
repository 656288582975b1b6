/*
 * Directory and file name for the generated PDF, both with defaults.
 */
package de.gardelix.songbook.model

data class OutputConfig(
    val directory: String = "./output",
    val filename: String = "liederbuch.pdf"
)
