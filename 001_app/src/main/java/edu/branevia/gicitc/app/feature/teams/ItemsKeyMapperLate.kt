/*
 * Returns key applied to the item at the index; an out-of-range index throws.
 */
package edu.branevia.gicitc.app.feature.teams

class ItemsKeyMapperLate(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    return key(items.get(index = index))
  }
}
