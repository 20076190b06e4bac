package edu.branevia.gicitc.app.feature.exams

/**
 * Gives every item a null key, so lazy lists fall back to position.
 */
object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
