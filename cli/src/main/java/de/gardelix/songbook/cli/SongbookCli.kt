package de.gardelix.songbook.cli

import com.github.ajalt.clikt.core.CliktCommand

/**
 * Root command of the songbook generator CLI.
 *
 * Provides subcommands:
 * - build: Generate the songbook PDF
 * - validate: Validate all song files
 */
class SongbookCli : CliktCommand(name = "songbook") {
    /**
     * This does nothing itself; Clikt runs it before the chosen subcommand.
     */
    override fun run() = Unit
}
