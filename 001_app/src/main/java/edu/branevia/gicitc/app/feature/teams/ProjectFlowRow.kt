package edu.branevia.gicitc.app.feature.teams

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import edu.branevia.gicitc.app.data.api.PageProject
import edu.branevia.gicitc.app.data.api.TeamPage

/**
 * Row body for one project: lays out its chips in a FlowRow built from p and current by
 * ProjectFlowRowContent.
 */
internal class ProjectFlowRow(private val p: PageProject, private val current: TeamPage) {
    @Composable
    operator fun invoke() {
        // Items sit 6 dp apart horizontally and wrapped rows 4 dp apart vertically.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            ProjectFlowRowContent(p, current)
        }
    }
}
