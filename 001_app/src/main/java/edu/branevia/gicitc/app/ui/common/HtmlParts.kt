/*
 * Splits an HTML string into an ordered list of text, image and table parts using regular
 * expressions rather than a parser. split cuts out each table, turning its rows and cells into
 * nested parts, and passes the text between tables to splitImages. splitImages pulls out img tags
 * that have a non-empty src and keeps the text around them only when it has visible content. A
 * cell's content is split only into text and images.
 */
package edu.branevia.gicitc.app.ui.common

object HtmlParts {
    private val IMAGE = Regex("<img\\b([^>]*)>", RegexOption.IGNORE_CASE)
    private val TABLE = Regex("<table\\b[^>]*>(.*?)</table\\s*>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    private val ROW = Regex("<tr\\b[^>]*>(.*?)</tr\\s*>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    private val CELL = Regex("<(t[hd])\\b[^>]*>(.*?)</t[hd]\\s*>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    /**
     * A value is double-quoted, single-quoted or bare, so only one of groups 2 to 4 is non-empty
     * per match.
     */
    private val ATTRIBUTE = Regex("([a-zA-Z-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))")
    private val TAG = Regex("<[^>]*>")
    /**
     * Allows one to four digits with an optional trailing percent, so "640" and "50%" pass while
     * "50px" becomes null.
     */
    private val SIZE = Regex("\\d{1,4}%?")
    private val WEB_IMAGE = Regex("^/teams/(\\d+)/images/(\\d+)$")

    fun split(html: String): List<HtmlPart> {
        val parts = ArrayList<HtmlPart>()
        var start = 0
        TABLE.findAll(html).forEach { table ->
            splitImages(html.substring(start, table.range.first), parts)
            val rows = ROW.findAll(table.groupValues[1]).map { row ->
                CELL.findAll(row.groupValues[1]).map { cell ->
                    val cellParts = ArrayList<HtmlPart>()
                    splitImages(cell.groupValues[2].trim(), cellParts)
                    HtmlPart.Cell(cellParts, cell.groupValues[1].equals("th", true))
                }.toList()
            }.filter { it.isNotEmpty() }.toList()
            // Rows without td or th cells are dropped, and a table left with no rows adds nothing,
            // though its markup is still skipped.
            if (rows.isNotEmpty()) {
                parts += HtmlPart.Table(rows)
            }
            start = table.range.last + 1
        }
        splitImages(html.substring(start), parts)
        return parts
    }

    private fun splitImages(html: String, parts: MutableList<HtmlPart>) {
        var start = 0
        IMAGE.findAll(html).forEach { match ->
            val attrs = attributes(match.groupValues[1])
            val src = attrs["src"]?.trim().orEmpty()
            // An img without src stays inside the surrounding text because start does not move
            // past it.
            if (src.isNotEmpty()) {
                addText(html, start, parts, match.range.first)
                // team image paths are served through the API
                val web = WEB_IMAGE.matchEntire(src)
                parts += HtmlPart.Image(
                    src = web?.let { "/api/v1/teams/${it.groupValues[1]}/images/${it.groupValues[2]}" } ?: src,
                    alt = attrs["alt"].orEmpty(),
                    width = attrs["width"]?.trim()?.takeIf(SIZE::matches),
                    height = attrs["height"]?.trim()?.takeIf(SIZE::matches),
                )
                start = match.range.last + 1
            }
        }
        addText(html, start, parts, html.length)
    }

    private fun attributes(tag: String): Map<String, String> =
        ATTRIBUTE.findAll(tag).associate { match ->
            match.groupValues[1].lowercase() to SimpleHtml.decode(
                match.groupValues.drop(2).firstOrNull(String::isNotEmpty).orEmpty(),
            )
        }

    // Adds the piece as text only if it has visible content once tags are removed.
    private fun addText(html: String, start: Int, parts: MutableList<HtmlPart>, end: Int) {
        val text = html.substring(start, end)
        // A piece made only of tags, such as "<p></p>", is dropped.
        if (SimpleHtml.decode(text.replace(TAG, "")).isNotBlank()) {
            parts += HtmlPart.Text(text)
        }
    }
}
