/*
 * Reads a book configuration from YAML text or a file into BookConfig using Jackson with Kotlin
 * support, mapping snake_case keys to properties.
 */
package de.gardelix.songbook.parser

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import de.gardelix.songbook.model.BookConfig
import java.io.File

object ConfigParser {
    /**
     * One shared mapper serves both overloads; unknown YAML keys are skipped instead of raising an
     * error.
     */
    private val mapper = ObjectMapper(YAMLFactory())
        .registerKotlinModule()
        .setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE)
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

    fun parse(file: File): BookConfig = mapper.readValue(file, BookConfig::class.java)
    fun parse(input: String): BookConfig = mapper.readValue(input, BookConfig::class.java)
}
