package edu.branevia.gicitc.app.feature.exams

/**
 * Gives every item a null content type, so all items share one content type.
 */
object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
