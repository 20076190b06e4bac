/*
 * Renders one offering's session totals as a `CountsCard` with `total = false`. It reads an
 * untyped list by index and casts each item. Course code and title form the first line, and group
 * name and term dates the second.
 */
package edu.branevia.gicitc.app.feature.teacher

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import edu.branevia.gicitc.app.core.AppLanguage
import edu.branevia.gicitc.app.core.DateFormats
import edu.branevia.gicitc.app.data.api.OfferingSessionTotals
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.timetable_term_dates
import org.jetbrains.compose.resources.stringResource

/** The session-totals row of one offering: course, group and term dates, and its counts. */
class OfferingTotalsItemContent(
    private val items: List<Any?>,
    private val language: AppLanguage,
) : @Composable (LazyItemScope, Int) -> Unit {
    /**
     * Called by the lazy list per index. The scope is unused, and the language is fixed when the
     * instance is built.
     */
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws `ClassCastException` when the item at `index` is null or another type.
        // The list must therefore hold only `OfferingSessionTotals` at every index this content is
        // used for.
        val offering = items[index] as OfferingSessionTotals
        // The term line appears only when both dates are present; one missing date drops it.
        val terms = if (offering.termStartsOn != null && offering.termEndsOn != null) {
            // Both dates are formatted as one range in the chosen language, then placed into the
            // term-dates string.
            stringResource(Res.string.timetable_term_dates, DateFormats.dateRange(offering.termStartsOn, offering.termEndsOn, language))
        } else {
            // A null here is dropped by `listOfNotNull` below, so the second line shows only the
            // group.
            null
        }
        // Blank parts are skipped, so a code "CS101" with a blank title gives "CS101"; an empty
        // secondary line becomes null.
        CountsCard(
            primary = listOfNotNull(offering.courseCode.takeIf { it.isNotBlank() }, offering.courseTitle.takeIf { it.isNotBlank() }).joinToString(" · "),
            secondary = listOfNotNull(offering.groupName?.takeIf { it.isNotBlank() }, terms).joinToString(" · ").takeIf { it.isNotBlank() },
            counts = offering.counts,
            total = false,
        )
    }
}
