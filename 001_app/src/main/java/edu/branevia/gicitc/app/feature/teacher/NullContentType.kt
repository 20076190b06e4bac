package edu.branevia.gicitc.app.feature.teacher

// Stateless per-item lookup that yields null for every item.
internal object NullContentType : (Any) -> Any? {
    /**
     * Ignores its argument, so one shared instance serves every item.
     */
    override fun invoke(item: Any): Any? = null
}
