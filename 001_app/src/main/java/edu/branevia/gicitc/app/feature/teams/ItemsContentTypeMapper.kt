/*
 * Returns the result of contentType applied to the item at the given index of items.
 */
package edu.branevia.gicitc.app.feature.teams

class ItemsContentTypeMapper(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    return contentType(items.get(index = index))
  }
}
