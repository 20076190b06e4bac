/*
 * Turns an index into a content type by applying contentType to the item at that index.
 */
package edu.branevia.gicitc.app.feature.teams

class ItemsContentTypeMapperLate(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    return contentType(items.get(index = index))
  }
}
