/*
 * Checks the home screen for both roles against the portal stub. HomeViewModel fills today's
 * classes, live quizzes, results and teaching as separate parts, so each test waits until every
 * part it asserts on is present.
 */
package edu.branevia.gicitc.desktop

import edu.branevia.gicitc.app.feature.home.HomeViewModel
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class HomeJobTest : JobTest() {
    @Test
    fun `a student's home has today's classes, the live quiz and the results overview`() {
        startApp()
        signIn(STUDENT, STUDENT_PASSWORD)
        // Each part loads on its own, so the wait needs all three before any assertion.
        val state = awaitValue(koin.get<HomeViewModel>().state) { it.results != null && it.liveQuizzes.isNotEmpty() && it.today.isNotEmpty() }
        // The networks class runs every day, and the stand-in opens today's for check-in.
        assertTrue(state.today.single { it.courseCode == "I3-NET" }.checkInOpen)
        assertEquals("2026–2027 S1", state.results!!.termName)
        // A student teaches nothing, so the teaching list is empty.
        assertEquals(0, state.teaching.size)
    }

    @Test
    fun `a teacher's home has the week's teaching and this week's extra class`() {
        startApp()
        signIn(TEACHER, TEACHER_PASSWORD)
        // The wait skips a state still refreshing, so the counts are final.
        val state = awaitValue(koin.get<HomeViewModel>().state) { it.teaching.isNotEmpty() && it.weekExtras != null && !it.refreshing }
        // Networks every day, databases four days a week; this week databases has an extra class.
        assertEquals(11, state.teaching.size)
        assertEquals(listOf("I3-DB"), state.weekExtras!!.map { it.courseCode })
        // A teacher gets no results overview.
        assertNull(state.results)
    }
}
