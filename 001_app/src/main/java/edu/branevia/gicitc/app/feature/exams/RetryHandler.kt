/*
 * Adapts a no-argument callback that forwards to the view model's retry.
 */
package edu.branevia.gicitc.app.feature.exams

internal class RetryHandler(private val viewModel: ExamPaperViewModel) :
    () -> Unit {
    override fun invoke() {
        viewModel.retry()
    }
}
