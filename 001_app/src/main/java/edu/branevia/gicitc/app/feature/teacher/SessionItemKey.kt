/*
 * Turns a list index into the key computed from the item at that position.
 */
package edu.branevia.gicitc.app.feature.teacher

class SessionItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
