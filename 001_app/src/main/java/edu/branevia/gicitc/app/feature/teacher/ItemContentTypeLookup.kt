package edu.branevia.gicitc.app.feature.teacher

// Maps a list index to the content type of the item at that index.
class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * An index outside items throws; a null from contentType is returned unchanged.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
