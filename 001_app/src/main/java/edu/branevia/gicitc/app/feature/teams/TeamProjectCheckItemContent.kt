/*
 * Draws the lazy-list card for a ProgressCheck at an index, passing CheckCard the page teacher,
 * the shared busy flag and a release action for that check.
 */
package edu.branevia.gicitc.app.feature.teams

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import edu.branevia.gicitc.app.data.api.ProgressCheck
import edu.branevia.gicitc.app.data.api.TeamPage

class TeamProjectCheckItemContent(
    private val items: List<Any?>,
    private val page: TeamPage,
    private val viewModel: TeamProjectViewModel,
    private val busyState: State<Boolean>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val check = items[index] as ProgressCheck
        val teacher = page.teacher
        val busy = busyState.value
        // Keyed on both, so one action object is kept until the view model or check changes.
        val onRelease = remember(viewModel, check) { TeamProjectReleaseAction(viewModel, check) }
        CheckCard(check, teacher, busy, onRelease)
    }
}
