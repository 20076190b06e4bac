/*
 * Wraps NewAbsenceRequestViewModel.send as a no-argument function object.
 */
package edu.branevia.gicitc.app.feature.attendance

internal class NewAbsenceSendAction(
    private val viewModel: NewAbsenceRequestViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.send()
    }
}
