/*
 * Builds a lazy-list key for each index by passing that index and its question to key.
 */
package edu.branevia.gicitc.app.feature.exams

import edu.branevia.gicitc.app.data.api.ExamQuestion

internal class ExamPaperItemKey(
    private val key: (Int, ExamQuestion) -> Any,
    private val items: List<ExamQuestion>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(index, items[index])
    }
}
