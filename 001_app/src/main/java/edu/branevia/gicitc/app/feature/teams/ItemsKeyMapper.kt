/*
 * Maps an index to the key that key computes for the item at that index.
 */
package edu.branevia.gicitc.app.feature.teams

class ItemsKeyMapper(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    return key(items.get(index = index))
  }
}
