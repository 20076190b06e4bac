/*
 * Forwards a userId and status pair to the view model's setStatus, packaged as a function value.
 */
package edu.branevia.gicitc.app.feature.teacher

import edu.branevia.gicitc.app.data.api.AttendanceStatus

internal class SetStatusAction(private val viewModel: RollCallViewModel) : (Long, AttendanceStatus) -> Unit {
    override fun invoke(userId: Long, status: AttendanceStatus) = viewModel.setStatus(userId, status)
}
