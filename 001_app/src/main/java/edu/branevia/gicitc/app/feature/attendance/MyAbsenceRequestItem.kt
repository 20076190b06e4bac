/*
 * Draws one lazy-list row as a request card for the entry at the given index.
 */
package edu.branevia.gicitc.app.feature.attendance

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import edu.branevia.gicitc.app.data.api.AbsenceRequest

class MyAbsenceRequestItem(
    private val items: List<Any?>,
    private val busy: Set<Long>,
    private val onWithdraw: (AbsenceRequest) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The cast throws if this entry is not an AbsenceRequest, so items must hold only
        // requests.
        val request = items[index] as AbsenceRequest
        // The withdraw action is remembered per callback and request, so recomposition reuses the
        // same object.
        MyRequestCard(
            request = request,
            withdrawing = request.id in busy,
            onWithdraw = remember(onWithdraw, request) { WithdrawRequestAction(onWithdraw, request) },
        )
    }
}
