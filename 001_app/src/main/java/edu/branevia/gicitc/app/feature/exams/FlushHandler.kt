/*
 * Adapts a no-argument callback that forwards to the view model's flush.
 */
package edu.branevia.gicitc.app.feature.exams

internal class FlushHandler(private val viewModel: ExamPaperViewModel) :
    () -> Unit {
    override fun invoke() {
        viewModel.flush()
    }
}
