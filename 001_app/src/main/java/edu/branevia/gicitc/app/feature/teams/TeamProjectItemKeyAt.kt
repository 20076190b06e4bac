/*
 * Turns a list index into a key by applying key to that item.
 */
package edu.branevia.gicitc.app.feature.teams

class TeamProjectItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
