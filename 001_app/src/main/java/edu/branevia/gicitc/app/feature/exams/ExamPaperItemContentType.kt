/*
 * Supplies a lazy-list content type for each index, and every index yields null.
 */
package edu.branevia.gicitc.app.feature.exams

import edu.branevia.gicitc.app.data.api.ExamQuestion

internal class ExamPaperItemContentType(private val items: List<ExamQuestion>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return null
    }
}
