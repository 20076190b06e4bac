package edu.branevia.gicitc.app.feature.exams

import edu.branevia.gicitc.app.data.api.Exam

// Maps an item index of the exams list to the key of the exam at that index.
internal class ExamsItemKey(
    private val key: (Exam) -> Any,
    private val items: List<Exam>,
) : (Int) -> Any {
    // Looks up the exam at the index and applies the key function.
    override fun invoke(index: Int): Any = key(items[index])
}
