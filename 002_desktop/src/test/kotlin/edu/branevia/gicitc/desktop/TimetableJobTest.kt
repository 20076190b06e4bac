/*
 * Walks a student's timetable: the default own-classes selection, a switch to group I4-A, the next
 * week, and back to this week. Each wait names the expected group or week, so state left from the
 * previous load is not asserted. plusDays steps a LocalDate through epoch days; for example,
 * adding 7 lands on the same weekday one week later.
 */
package edu.branevia.gicitc.desktop

import edu.branevia.gicitc.app.data.api.TimetableEntryKind
import edu.branevia.gicitc.app.feature.timetable.TimetableViewModel
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class TimetableJobTest : JobTest() {
    @Test
    fun `a student's week loads, another group and the next week load in its place`() {
        startApp()
        signIn(STUDENT, STUDENT_PASSWORD)
        val vm = koin.get<TimetableViewModel>()
        // Groups of its own in two terms: "My classes" is picked, and this week carries the extra class.
        val mine = awaitValue(vm.state) { it.data != null && !it.loading }
        assertTrue(mine.selected!!.isMine)
        assertTrue(mine.data!!.days.flatMap { it.entries }.any { it.kind == TimetableEntryKind.EXTRA })

        vm.selectGroup(mine.groups.first { it.groupName == "I4-A" })
        val other = awaitValue(vm.state) { it.data?.groupName == "I4-A" && !it.loading }
        assertEquals(setOf("I4-AI"), other.data!!.days.flatMap { it.entries }.map { it.courseCode }.toSet())

        vm.nextWeek()
        val next = awaitValue(vm.state) { it.week == mine.week.plusDays(7) && it.data != null && !it.loading }
        assertTrue(next.data!!.hasHolidays)
        vm.thisWeek()
        awaitValue(vm.state) { it.isThisWeek && it.data?.weekStart == mine.week }
    }

    private fun kotlinx.datetime.LocalDate.plusDays(n: Int) = kotlinx.datetime.LocalDate.fromEpochDays(toEpochDays() + n)
}
