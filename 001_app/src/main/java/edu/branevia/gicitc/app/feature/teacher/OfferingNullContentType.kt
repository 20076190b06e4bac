package edu.branevia.gicitc.app.feature.teacher

// Default per-item lambda for lazy list items: always yields null.
object OfferingNullContentType : (Any?) -> Nothing? {
    /**
     * Accepts any item, including null; the Nothing? type allows only null.
     */
    override fun invoke(it: Any?): Nothing? = null
}
