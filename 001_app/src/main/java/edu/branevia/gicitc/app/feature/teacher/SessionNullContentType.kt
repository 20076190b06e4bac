package edu.branevia.gicitc.app.feature.teacher

/** Item lambda for the session list that yields no value for any item. */
object SessionNullContentType : (Any?) -> Any? {
    /**
     * Ignores its argument and returns null for every item.
     */
    override operator fun invoke(item: Any?): Any? = null
}
