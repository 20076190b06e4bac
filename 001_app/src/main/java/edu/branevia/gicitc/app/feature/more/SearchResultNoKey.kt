package edu.branevia.gicitc.app.feature.more

/**
 * Returns null for every input, so all items get the same value.
 */
internal object SearchResultNoKey :
(Any?) -> Any? {
    override fun invoke(it: Any?): Any? =
        null

}
