/*
 * Collects the png, jpg and jpeg files (extension matched case-insensitively) directly inside a
 * directory as sorted absolute paths, or an empty list when there are none.
 */
package de.gardelix.songbook.layout

import java.io.File

object GapFiller {
    fun findImages(directory: String): List<String> {
        val dir = File(directory)
        if (!dir.exists() || !dir.isDirectory) return emptyList()

        return dir.listFiles { file ->
            file.extension.lowercase() in listOf("png", "jpg", "jpeg")
        }?.map { it.absolutePath }?.sorted() ?: emptyList()
    }
}
