package edu.branevia.gicitc.app.feature.teacher

// Maps an item index to the key of the item at that index.
internal class ItemKeyAt(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException when index falls outside items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
