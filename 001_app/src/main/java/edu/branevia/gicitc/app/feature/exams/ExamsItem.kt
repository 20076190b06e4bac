package edu.branevia.gicitc.app.feature.exams

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import edu.branevia.gicitc.app.data.api.Exam

import kotlin.time.Instant

// Item content of the exams list.
internal class ExamsItem(
    private val items: List<Exam>,
    private val onExam: (Long) -> Unit,
    private val now: State<Instant>,
) {
    // Renders one exam row with a remembered click callback.
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must fall inside items, or this throws.
        val exam = items[index]
        // Reading the state here makes the row recompose whenever the time changes.
        val instant = now.value
        // Keyed on onExam and exam, so time-driven recompositions keep the same click handler
        // instance.
        val onExamItem = remember(onExam, exam) { ExamClick(onExam, exam) }
        ExamRow(exam, instant, onExamItem)
    }
}
