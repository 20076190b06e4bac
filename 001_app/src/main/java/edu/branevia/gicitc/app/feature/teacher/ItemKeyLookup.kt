package edu.branevia.gicitc.app.feature.teacher

// Maps a list index to the key of the item at that index.
class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    /**
     * Index must lie within items, or list access throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
