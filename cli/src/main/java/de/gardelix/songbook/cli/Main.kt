/*
 * Runs the songbook root command with build and validate subcommands on args.
 */
package de.gardelix.songbook.cli

import com.github.ajalt.clikt.core.main
import com.github.ajalt.clikt.core.subcommands

fun main(args: Array<String>) = SongbookCli()
    .subcommands(BuildCommand(), ValidateCommand())
    .main(args)
