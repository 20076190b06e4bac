/*
 * Zero-argument object that forwards each invocation to viewModel.refresh().
 */
package edu.branevia.gicitc.app.feature.teams

internal class TeamProjectRefreshButtonAction(
    private val viewModel: TeamProjectViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.refresh()
}
