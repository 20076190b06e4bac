/*
 * Models HTML content as text runs, images with optional declared sizes, and tables whose cells
 * hold nested parts.
 */
package edu.branevia.gicitc.app.ui.common

sealed interface HtmlPart {
    data class Text(val html: String) : HtmlPart
    data class Image(
        val src: String,
        val alt: String,
        val width: String?,
        val height: String?,
    ) : HtmlPart
    data class Table(val rows: List<List<Cell>>) : HtmlPart
    data class Cell(val parts: List<HtmlPart>, val header: Boolean)
}
