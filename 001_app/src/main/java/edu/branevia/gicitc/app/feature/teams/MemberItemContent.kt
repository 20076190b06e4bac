/*
 * Renders the member at an index of items as a ListItem. MemberHeader is the headline, MemberRoles
 * shows the supporting lines only when there are any, and a representative StatusChip trails only
 * for representatives.
 */
package edu.branevia.gicitc.app.feature.teams

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import edu.branevia.gicitc.app.data.api.PageMember
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.teams_representative
import edu.branevia.gicitc.app.ui.common.StatusChip
import org.jetbrains.compose.resources.stringResource

class MemberItemContent(private val items: List<Any?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws ClassCastException if the item at index is not a PageMember, so this
        // list must hold only members.
        val m = items[index] as PageMember
        // Supporting lines: the non-blank nameKm and the student id, or none at all.
        // E.g. blank nameKm and studentId "S1" give ["S1"].
        val lines: List<String>? = listOfNotNull(m.nameKm?.takeIf { it.isNotBlank() }, m.studentId).takeIf { it.isNotEmpty() }
        ListItem(
            headlineContent = { MemberHeader(m) },
            supportingContent = lines?.let { { MemberRoles(it) } },
            trailingContent = if (m.representative) {
                {
                    // The chip takes its colors from the theme's primary container pair.
                    StatusChip(
                        stringResource(Res.string.teams_representative),
                        MaterialTheme.colorScheme.primaryContainer,
                        MaterialTheme.colorScheme.onPrimaryContainer,
                    )
                }
            } else null,
        )
    }
}
