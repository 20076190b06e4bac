/*
 * Looks up the item at the index in items and passes it to contentType.
 */
package edu.branevia.gicitc.app.feature.teams

class ItemsContentTypeMapperAlt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    return contentType(items.get(index = index))
  }
}
