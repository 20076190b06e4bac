package edu.branevia.gicitc.app.feature.teams

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import edu.branevia.gicitc.app.data.api.PageProject
import edu.branevia.gicitc.app.data.api.TeamPage

/**
 * Renders the clickable row for the PageProject at index; clicks pass that project to onProject.
 */
class ProjectItemContent(private val items: List<Any?>, private val onProject: (PageProject) -> Unit, private val current: TeamPage) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException if the element is not a PageProject.
        val p = items[index] as PageProject
        // The click callback is remembered until onProject or the project changes; it captures
        // the current p, so a click reports the project now shown.
        val onClick = remember(onProject, p) { { onProject(p) } }
        // The title is the headline and ProjectFlowRow the supporting content; a chevron trails.
        ListItem(
            headlineContent = { ProjectTitle(p) },
            modifier = Modifier.clickable(onClick = onClick),
            supportingContent = { ProjectFlowRow(p, current)() },
            trailingContent = { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null) },
        )
    }
}
