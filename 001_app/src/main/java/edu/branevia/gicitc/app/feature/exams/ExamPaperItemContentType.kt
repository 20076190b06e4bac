package edu.branevia.gicitc.app.feature.exams

import edu.branevia.gicitc.app.data.api.ExamQuestion

internal class ExamPaperItemContentType(private val items: List<ExamQuestion>) :
    (Int) -> Any? {
    /**
     * Returns null for every index, but an out-of-range index still throws.
     */
    override fun invoke(p1: Int): Any? {
        val item = items[p1]
        return null
    }
}
