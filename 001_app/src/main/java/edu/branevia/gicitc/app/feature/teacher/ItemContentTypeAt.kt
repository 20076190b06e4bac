/*
 * Adapts a per-item content-type lookup into an index-based one by reading items.
 */
package edu.branevia.gicitc.app.feature.teacher

internal class ItemContentTypeAt(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
