/*
 * Wraps NewAbsenceRequestViewModel.load as a no-argument function object.
 */
package edu.branevia.gicitc.app.feature.attendance

internal class NewAbsenceLoadAction(
    private val viewModel: NewAbsenceRequestViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.load()
    }
}
