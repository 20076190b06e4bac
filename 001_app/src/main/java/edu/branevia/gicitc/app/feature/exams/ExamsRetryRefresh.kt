package edu.branevia.gicitc.app.feature.exams

// Function reference to ExamsViewModel.refresh used by the exam list content.
internal class ExamsRetryRefresh(
    private val viewModel: ExamsViewModel,
) : () -> Unit {
    // Invokes the wrapped method when called as a function reference.
    override fun invoke() {
        // Retry here shares the same path as the pull or refresh on the list.
        viewModel.refresh()
    }
}
