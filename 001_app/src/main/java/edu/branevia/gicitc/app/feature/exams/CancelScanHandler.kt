/*
 * Adapts a no-argument callback that forwards to the view model's cancelScan.
 */
package edu.branevia.gicitc.app.feature.exams

internal class CancelScanHandler(private val viewModel: ExamPaperViewModel) :
    () -> Unit {
    override fun invoke() {
        viewModel.cancelScan()
    }
}
