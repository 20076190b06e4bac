/*
 * Draws the item at index as a DecisionCard, and marks it busy when its id is in busy.
 */
package edu.branevia.gicitc.app.feature.teacher

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import edu.branevia.gicitc.app.data.api.AbsenceRequest

class AbsenceItemContent(
    private val items: List<Any?>,
    private val busy: Set<Long>,
    private val onApprove: (AbsenceRequest) -> Unit,
    private val onReject: (AbsenceRequest) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if the item at this index is not an AbsenceRequest.
        val req = items[index] as AbsenceRequest
        // remember is keyed on both the callback and the request, so the same bound action is kept
        // across recompositions until either one changes.
        DecisionCard(
            request = req,
            busy = req.id in busy,
            onApprove = remember(onApprove, req) { ApproveAbsenceAction(onApprove, req) },
            onReject = remember(onReject, req) { RejectAbsenceAction(onReject, req) },
        )
    }
}
