/*
 * A fixed set of section kinds; declaration order sets each ordinal.
 */
package de.gardelix.songbook.model

enum class SectionType {
    VERSE,
    CHORUS,
    BRIDGE,
    REPEAT
}
