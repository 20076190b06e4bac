/*
 * Passes each reason string it receives to the view model's setReason call.
 */
package edu.branevia.gicitc.app.feature.attendance

internal class NewAbsenceSetReasonAction(
    private val viewModel: NewAbsenceRequestViewModel,
) : (String) -> Unit {
    override fun invoke(reason: String) {
        viewModel.setReason(reason)
    }
}
