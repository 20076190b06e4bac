package edu.branevia.gicitc.app.feature.exams

import edu.branevia.gicitc.app.data.api.Exam

// Maps an item index of the exams list to the content type of the exam at that index.
internal class ExamsContentType(
    private val contentType: (Exam) -> Any?,
    private val items: List<Exam>,
) : (Int) -> Any? {
    // Looks up the exam at the index and applies the content type function.
    override fun invoke(index: Int): Any? = contentType(items[index])
}
