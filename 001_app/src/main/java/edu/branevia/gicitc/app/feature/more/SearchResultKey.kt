package edu.branevia.gicitc.app.feature.more

internal class SearchResultKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Index must lie within items, and the key must not be null.
     */
    override fun invoke(index: Int): Any =
        key(items[index])

}
