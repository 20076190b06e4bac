/*
 * Callback bound to one ProgressCheck; each invocation passes that check to the view model's
 * release.
 */
package edu.branevia.gicitc.app.feature.teams

import edu.branevia.gicitc.app.data.api.ProgressCheck

internal class TeamProjectReleaseAction(
    private val viewModel: TeamProjectViewModel,
    private val check: ProgressCheck,
) : () -> Unit {
    override fun invoke() = viewModel.release(check)
}
