package edu.branevia.gicitc.app.feature.inbox

class KeyAtIndex(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * An index outside items throws; key receives the item, not the index.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
