/*
 * Turns the view model's approve call into a function value that passes each given request on
 * unchanged.
 */
package edu.branevia.gicitc.app.feature.teacher

import edu.branevia.gicitc.app.data.api.AbsenceRequest

internal class AbsenceApproveAction(
    private val viewModel: AbsenceDecisionsViewModel,
) : (AbsenceRequest) -> Unit {
    override fun invoke(req: AbsenceRequest) {
        viewModel.approve(req)
    }
}
