/*
 * Applies key to the item stored at the given index of items.
 */
package edu.branevia.gicitc.app.feature.teams

class ItemsKeyMapperAlt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    return key(items.get(index = index))
  }
}
