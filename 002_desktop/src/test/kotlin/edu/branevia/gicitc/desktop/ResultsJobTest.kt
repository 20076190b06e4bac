/*
 * Signs a student in and checks the results screen model against the portal's seed data for the
 * current term, then for the earlier term, and finally the per-course scores model. Every wait
 * also requires refreshing to be false, so a state still reloading is never asserted.
 */
package edu.branevia.gicitc.desktop

import edu.branevia.gicitc.app.data.api.OverallRankStatus
import edu.branevia.gicitc.app.feature.results.ResultsViewModel
import edu.branevia.gicitc.app.feature.results.ScoresViewModel
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import org.junit.jupiter.api.Test

class ResultsJobTest : JobTest() {
    @Test
    fun `term results with ranks, another term, and the scores per course`() {
        startApp()
        signIn(STUDENT, STUDENT_PASSWORD)
        val results = koin.get<ResultsViewModel>()
        val current = awaitValue(results.state) { it.data != null && !it.refreshing }.data!!
        assertEquals(listOf("I3-NET", "I3-DB", "I4-AI"), current.courses.map { it.courseCode })
        assertNotNull(current.averagePercent)
        // The group's exchange student and the one without grades are not ranked.
        assertEquals(OverallRankStatus.RANKED, current.overallRankStatus)
        assertEquals(3, current.overallRankedCount)

        val terms = awaitValue(results.terms) { it.size == 2 }
        results.selectTerm(terms.first { !it.current })
        // The earlier term is chosen by its current flag being false. The wait keys on termId 11,
        // so the current term's data, still held in state while the switch loads, is skipped.
        val previous = awaitValue(results.state) { it.data?.termId == 11L && !it.refreshing }.data!!
        assertEquals(listOf("I2-DS", "I2-MATH"), previous.courses.map { it.courseCode })

        val scores = koin.get<ScoresViewModel>()
        val lines = awaitValue(scores.state) { it.data != null && !it.refreshing }.data!!.scores
        assertEquals(setOf(11L, 12L), lines.map { it.offeringId }.toSet())
    }
}
