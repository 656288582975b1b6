/*
 * Checks a project's song files without building and reports what it finds. The pipeline's
 * validate call returns a list of errors. An empty list prints a success message; otherwise each
 * error goes to standard error with its file:line location.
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
 * Validate command.
 */
class ValidateCommand : CliktCommand(name = "validate") {

    private val projectDir by option("-d", "--dir", help = "Project directory")
        .default(".")

    override fun help(context: Context): String = "Validate all song files"

    override fun run() {
        val dir = File(projectDir).absoluteFile
        echo("Validating songbook in: ${dir.path}")

        val pipeline = SongbookPipeline(dir)
        val errors = pipeline.validate()

        if (errors.isEmpty()) {
            echo("All songs are valid!")
        } else {
            echo("Found ${errors.size} error(s):", err = true)
            errors.forEach { error ->
                val location = listOfNotNull(error.file, error.line?.toString()).joinToString(":")
                echo("  [$location] ${error.message}", err = true)
            }
            // ProgramResult(1) ends the command with exit status 1, and only after every error has
            // been printed.
            throw ProgramResult(1)
        }
    }
}
