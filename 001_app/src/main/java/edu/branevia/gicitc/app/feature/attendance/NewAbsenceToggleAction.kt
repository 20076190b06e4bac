/*
 * A function object that takes a session and passes it to the view model's toggle call.
 */
package edu.branevia.gicitc.app.feature.attendance

import edu.branevia.gicitc.app.data.api.RequestableSession

internal class NewAbsenceToggleAction(
    private val viewModel: NewAbsenceRequestViewModel,
) : (RequestableSession) -> Unit {
    override fun invoke(session: RequestableSession) {
        viewModel.toggle(session)
    }
}
