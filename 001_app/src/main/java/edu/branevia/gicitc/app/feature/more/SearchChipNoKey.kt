package edu.branevia.gicitc.app.feature.more

/**
 * Returns null for every input, so all chips get the same value.
 */
internal object SearchChipNoKey :
(Any?) -> Any? {
    override fun invoke(it: Any?): Any? =
        null

}
