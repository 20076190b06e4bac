/*
 * Zero-argument callback that calls refresh on the held view model.
 */
package edu.branevia.gicitc.app.feature.teams

internal class TeamProjectRefreshAction(
    private val viewModel: TeamProjectViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.refresh()
}
