package edu.branevia.gicitc.app.feature.exams

// Function reference to ExamsViewModel.refresh used by the exam list screen.
internal class ExamsRefresh(
    private val viewModel: ExamsViewModel,
) : () -> Unit {
    // Invokes the wrapped method when called as a function reference.
    override fun invoke() {
        // Each call asks the repository to reload, so the list state can update.
        viewModel.refresh()
    }
}
