package edu.branevia.gicitc.app.feature.exams

// Default per-item lambda of the exams list that yields no value.
internal object ExamsDefaultContentType : (Any?) -> Any? {
    // Always returns null.
    override fun invoke(it: Any?): Any? = null
}
