package edu.branevia.gicitc.app.feature.inbox

class ContentTypeAtIndex(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * May return null, unlike KeyAtIndex; an index outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
