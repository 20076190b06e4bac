package edu.branevia.gicitc.app.feature.exams

// Function reference to ExamsViewModel.refresh used by the exam detail screen.
internal class ExamDetailRefresh(
    private val viewModel: ExamsViewModel,
) : () -> Unit {
    // Invokes the wrapped method when called as a function reference.
    override fun invoke() {
        // The same refresh that the view model's init block runs for the first load.
        viewModel.refresh()
    }
}
