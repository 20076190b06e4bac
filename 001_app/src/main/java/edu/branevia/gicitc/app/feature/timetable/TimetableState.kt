package edu.branevia.gicitc.app.feature.timetable

import edu.branevia.gicitc.app.data.api.GroupWeek
import edu.branevia.gicitc.app.data.api.TimetableGroup
import edu.branevia.gicitc.app.data.api.UiError
import kotlin.time.Instant
import kotlinx.datetime.LocalDate

/** Everything the timetable screen knows how to draw. */
data class TimetableState(
    val groups: List<TimetableGroup> = emptyList(),
    val showMine: Boolean = false,
    /** Whether the groups have been loaded. */
    val groupsLoaded: Boolean = false,
    val selected: TimetableGroup? = null,
    /** The Monday the picked week starts on. */
    val week: LocalDate,
    /** Today's date. */
    val today: LocalDate,
    val data: GroupWeek? = null,
    val updatedAt: Instant? = null, // when the data was last updated
    val loading: Boolean = false,
    val error: UiError? = null,
) {
    /** The group selector's choices: MY CLASSES first when shown, then the groups. */
    val choices: List<TimetableGroup>
        get() = if (showMine) listOf(TimetableGroup.MY_CLASSES) + groups else groups

    /** The Monday of this week. */
    val thisWeek: LocalDate
        get() = mondayOf(today)

    /**
     * True only when week holds exactly the Monday of today's week; any other day of that week
     * compares unequal. For a Thursday (isoDayNumber 4), mondayOf steps back 3 days.
     */
    val isThisWeek: Boolean
        get() = week == thisWeek
}
