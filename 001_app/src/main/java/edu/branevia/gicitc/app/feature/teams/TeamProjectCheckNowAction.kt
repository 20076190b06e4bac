/*
 * Zero-argument callback that calls checkNow on the held view model.
 */
package edu.branevia.gicitc.app.feature.teams

internal class TeamProjectCheckNowAction(
    private val viewModel: TeamProjectViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.checkNow()
}
