package edu.branevia.gicitc.app.feature.exams

import edu.branevia.gicitc.app.data.api.Exam

// Click handler for one exam row.
internal class ExamClick(
    private val onExam: (Long) -> Unit,
    private val exam: Exam,
) : () -> Unit {
    // Forwards the row click to onExam with the captured exam id.
    override fun invoke() {
        // Passes the id of the exam captured when this handler was remembered, not a later one.
        onExam(exam.id)
    }
}
