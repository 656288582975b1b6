/*
 * Top-level songbook configuration in which every section has a default instance, so BookConfig()
 * is complete; only the foreword is nullable and may be absent.
 */
package de.gardelix.songbook.model

data class BookConfig(
    val book: BookMeta = BookMeta(),
    val songs: SongsConfig = SongsConfig(),
    val fonts: FontsConfig = FontsConfig(),
    val layout: LayoutConfig = LayoutConfig(),
    val images: ImagesConfig = ImagesConfig(),
    val referenceBooks: List<ReferenceBook> = emptyList(),
    val output: OutputConfig = OutputConfig(),
    val foreword: ForewordConfig? = null,
    val toc: TocConfig = TocConfig()
)
