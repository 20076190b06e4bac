package edu.branevia.gicitc.app.feature.more

internal class SearchResultContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Maps a list position to its item's content type; the index must be valid.
     */
    override fun invoke(index: Int): Any? =
        contentType(items[index])

}
