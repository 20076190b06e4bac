/*
 * Renders one row of a lazy course list from a captured list and an index, so one instance can
 * serve as the content of an index-based `items` call. Tapping a row passes the view model, the
 * chosen course, `onQr` and the shared `pickOffering` state to `startAdHocClass`, which decides
 * what follows.
 */
package edu.branevia.gicitc.app.feature.teacher

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import edu.branevia.gicitc.app.data.api.MyCourse

/**
 * Lazy-list row content for the course at the given index; index must lie within items.
 */
internal class OfferingPickerItemContent(
    private val items: List<MyCourse>,
    private val viewModel: TeacherSessionsViewModel,
    private val onQr: (Long) -> Unit,
    private val pickOffering: MutableState<MyCourse?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    /**
     * Called by the lazy list for each index. The item scope is received but not used.
     */
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // `index` must be below `items.size`, or the lookup throws `IndexOutOfBoundsException`.
        val offering = items[index]
        // The click lambda is remembered per viewModel, offering and onQr, so recompositions with
        // the same values reuse it. A null groupName leaves the supporting line out.
        ListItem(
            headlineContent = { CourseTitle(offering) },
            modifier = Modifier.clickable(
                onClick = remember(viewModel, offering, onQr) {
                    { startAdHocClass(viewModel, offering, onQr, pickOffering) }
                },
            ),
            supportingContent = offering.groupName?.let { name ->
                { GroupName(name) }
            },
        )
    }
}
