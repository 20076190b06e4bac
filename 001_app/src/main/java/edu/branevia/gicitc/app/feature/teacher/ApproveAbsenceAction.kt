/*
 * Binds one request to the approve callback, so each no-argument call passes that same request on.
 */
package edu.branevia.gicitc.app.feature.teacher

import edu.branevia.gicitc.app.data.api.AbsenceRequest

internal class ApproveAbsenceAction(
    private val onApprove: (AbsenceRequest) -> Unit,
    private val request: AbsenceRequest,
) : () -> Unit {
    override fun invoke() {
        onApprove(request)
    }
}
