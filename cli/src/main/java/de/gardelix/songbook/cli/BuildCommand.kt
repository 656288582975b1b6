/*
 * Builds the songbook for a project directory and reports the outcome. A SongbookPipeline is made
 * for the absolute directory. On success, its song and page counts and output path go to standard
 * output; otherwise each error goes to standard error and the process exits with code 1.
 */
package de.gardelix.songbook.cli

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.core.Context
import com.github.ajalt.clikt.core.ProgramResult
import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.option

import de.gardelix.songbook.app.SongbookPipeline

import java.io.File

/**
 * Build command.
 */
class BuildCommand : CliktCommand(name = "build") {

    private val projectDir by option("-d", "--dir", help = "Project directory")
        .default(".")

    override fun help(context: Context): String = "Build the songbook PDF"

    override fun run() {
        val dir = File(projectDir).absoluteFile
        echo("Building songbook from: ${dir.path}")

        val pipeline = SongbookPipeline(dir)
        val result = pipeline.build()

        if (result.success) {
            echo("Build successful!")
            echo("  Songs: ${result.songCount}")
            echo("  Pages: ${result.pageCount}")
            echo("  Output: ${result.outputFile?.absolutePath}")
        } else {
            echo("Build failed with ${result.errors.size} error(s):", err = true)
            result.errors.forEach { error ->
                val location = listOfNotNull(error.file, error.line?.toString()).joinToString(":")
                // The location joins file and line with a colon and drops nulls, giving
                // "a.cho:12", "a.cho", or empty brackets when both are missing.
                echo("  [$location] ${error.message}", err = true)
            }
            throw ProgramResult(1)
        }
    }
}
