package edu.branevia.gicitc.desktop

import edu.branevia.gicitc.app.data.api.OverallRankStatus
import edu.branevia.gicitc.app.feature.results.ResultsViewModel
import edu.branevia.gicitc.app.feature.results.ScoresViewModel
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class ResultsJobTest : JobTest() {
    @Test
    fun `term results with ranks, another term, and the scores per course`() {
        startApp()
        signIn(STUDENT, STUDENT_PASSWORD)
        val results = koin.get<ResultsViewModel>()
        val current = awaitValue(results.state) { it.data != null && !it.refreshing }.data!!
        assertEquals(5, current.courses.size)
        assertNotNull(current.averagePercent)
        assertEquals(OverallRankStatus.RANKED, current.overallRankStatus)
        assertEquals(4, current.overallRankedCount)
        assertTrue(current.courses.single { it.courseCode == "ITC302" }.atRisk)

        val terms = awaitValue(results.terms) { it.size == 2 }
        results.selectTerm(terms.first { !it.current })
        val previous = awaitValue(results.state) { it.data?.termId == 11L && !it.refreshing }.data!!
        assertEquals(listOf("ITC201", "ITC202"), previous.courses.map { it.courseCode })

        val scores = koin.get<ScoresViewModel>()
        val lines = awaitValue(scores.state) { it.data != null && !it.refreshing }.data!!.scores
        assertEquals(setOf(501L, 502L, 503L, 504L), lines.map { it.offeringId }.toSet())
    }
}
