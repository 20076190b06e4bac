package edu.branevia.gicitc.desktop

import edu.branevia.gicitc.app.core.DateFormats
import edu.branevia.gicitc.app.feature.home.HomeViewModel
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.time.Clock
import kotlinx.datetime.isoDayNumber
import org.junit.jupiter.api.Test

class HomeJobTest : JobTest() {
    @Test
    fun `a student's home has today's classes, the live quiz and the results overview`() {
        startApp()
        signIn(STUDENT, STUDENT_PASSWORD)
        val state = awaitValue(koin.get<HomeViewModel>().state) { it.results != null && it.liveQuizzes.isNotEmpty() && !it.refreshing }
        // The seed's week for the student's group: Friday's class is cancelled, Saturday has an extra one.
        val classesToday = listOf(2, 2, 1, 1, 0, 1, 0)[DateFormats.local(Clock.System.now()).dayOfWeek.isoDayNumber - 1]
        assertEquals(classesToday, state.today.size)
        assertEquals("2026–2027 S1", state.results!!.termName)
        assertEquals(0, state.teaching.size)
    }

    @Test
    fun `a teacher's home has the week's teaching and this week's extra class`() {
        startApp()
        signIn(TEACHER, TEACHER_PASSWORD)
        val state = awaitValue(koin.get<HomeViewModel>().state) { it.teaching.isNotEmpty() && it.weekExtras != null && !it.refreshing }
        assertEquals(listOf("ITC301", "ITC303", "ITC301", "ITC301"), state.teaching.map { it.courseCode })
        assertEquals(listOf("ITC301"), state.weekExtras!!.map { it.courseCode })
        assertNull(state.results)
    }
}
