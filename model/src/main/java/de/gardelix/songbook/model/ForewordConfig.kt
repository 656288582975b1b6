/*
 * Names the foreword source file, which defaults to the relative path foreword.txt.
 */
package de.gardelix.songbook.model

data class ForewordConfig(
    val file: String = "./foreword.txt"
)
