/*
 * Draws the lazy-list row for a PageLab at an index as a ListItem with headline and trailing
 * content from the lab.
 */
package edu.branevia.gicitc.app.feature.teams

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import edu.branevia.gicitc.app.core.AppLanguage
import edu.branevia.gicitc.app.data.api.PageLab

class TeamPageLabItemContent(
    private val items: List<Any?>,
    private val language: AppLanguage,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val lab = items[index] as PageLab
        ListItem(
            headlineContent = { LabContent(lab) },
            supportingContent = lab.dueAt?.let { { DueLabel(it, language) } },
            trailingContent = { LabTrailing(lab) },
        )
    }
}
