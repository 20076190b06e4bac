/*
 * Wraps the view model's load call as a no-argument callback.
 */
package edu.branevia.gicitc.app.feature.exams

internal class LoadEventsAction(
    private val viewModel: ExamEventsViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.load()
    }
}
