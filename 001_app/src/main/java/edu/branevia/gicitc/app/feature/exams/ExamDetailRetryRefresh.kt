package edu.branevia.gicitc.app.feature.exams

// Function reference to ExamsViewModel.refresh used by the exam detail screen content.
internal class ExamDetailRetryRefresh(
    private val viewModel: ExamsViewModel,
) : () -> Unit {
    // Invokes the wrapped method when called as a function reference.
    override fun invoke() {
        // Retry reuses the normal refresh, because ExamsViewModel offers no separate retry call.
        viewModel.refresh()
    }
}
