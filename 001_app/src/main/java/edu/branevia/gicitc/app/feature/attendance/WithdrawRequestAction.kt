/*
 * Binds one request to a withdraw callback, giving the request card a no-argument action that
 * passes that request on.
 */
package edu.branevia.gicitc.app.feature.attendance

import edu.branevia.gicitc.app.data.api.AbsenceRequest

internal class WithdrawRequestAction(
    private val onWithdraw: (AbsenceRequest) -> Unit,
    private val request: AbsenceRequest,
) : () -> Unit {
    override fun invoke() {
        onWithdraw(request)
    }
}
