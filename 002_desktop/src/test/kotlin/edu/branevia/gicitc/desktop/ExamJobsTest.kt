/*
 * Checks the exam feature against the portal stub: the list with statuses computed locally,
 * sitting a paper with autosave and hand-in, a deadline that submits on its own, and contesting
 * proctoring events. The paper tests go through ExamPaperViewModel's phases from Open to
 * Submitted. They read the portal's view back through ExamRepository after a refresh. One test
 * moves the stub's clock so that a real deadline falls a few seconds ahead.
 */
package edu.branevia.gicitc.desktop

import edu.branevia.gicitc.app.data.api.ExamStatus
import edu.branevia.gicitc.app.data.repo.ExamRepository
import edu.branevia.gicitc.app.feature.exams.ExamEventsViewModel
import edu.branevia.gicitc.app.feature.exams.ExamPaperViewModel
import edu.branevia.gicitc.app.feature.exams.ExamsViewModel
import edu.branevia.gicitc.app.feature.exams.FaceGate
import edu.branevia.gicitc.app.feature.exams.PaperPhase
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.Clock
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.koin.core.parameter.parametersOf

/** The exam jobs of a student on a machine that cannot proctor, against the portal stand-in. */
class ExamJobsTest : JobTest() {

    @Test
    fun `my exams show their status now, and an upcoming one opens as time passes`() {
        startApp()
        signIn(STUDENT, STUDENT_PASSWORD)
        val vm = koin.get<ExamsViewModel>()
        val exams = awaitValue(vm.state) { !it.data.isNullOrEmpty() }.data!!
        // Statuses come from statusAt on the app side, so every exam is judged against this one
        // instant.
        val now = Clock.System.now()
        assertEquals(
            mapOf(1L to ExamStatus.OPEN, 2L to ExamStatus.UPCOMING, 3L to ExamStatus.OPEN, 4L to ExamStatus.SUBMITTED, 5L to ExamStatus.MISSED),
            exams.associate { it.id to it.statusAt(now) },
        )
        assertFalse(vm.canProctor)
        val quiz = exams.single { it.id == 2L }
        // statusAt depends only on the time it is given, so one minute past opensAt gives OPEN
        // without waiting.
        assertEquals(ExamStatus.OPEN, quiz.statusAt(quiz.opensAt!! + 1.minutes))
    }

    @Test
    fun `sit a paper, answer every kind of question, and hand it in`() {
        startApp()
        signIn(STUDENT, STUDENT_PASSWORD)
        val vm = koin.get<ExamPaperViewModel> { parametersOf(1L) }
        awaitValue(vm.state) { it.phase == PaperPhase.Open }
        // With no proctoring here, the paper opens without a face check.
        assertEquals(FaceGate.None, vm.gate.value)
        vm.choose(101, 2)
        vm.choose(102, 1)
        // After the two choices for question 102, it still counts as one answer. Answers go to
        // 101, 102 and 104, which is the size of three the wait expects.
        vm.choose(102, 2)
        // type returns true when the text is accepted.
        assertTrue(vm.type(104, "Each layer does one job."))
        // Over the limit: ignored, the earlier text stays.
        vm.type(104, "x".repeat(2001))
        // flush sends the pending answers now. The wait then needs an empty pending set, so the
        // check sees saved answers.
        vm.flush()
        val saved = awaitValue(vm.state) { it.pending.isEmpty() && it.answers.size == 3 }
        assertEquals("Each layer does one job.", saved.answers[104]?.text)
        assertEquals(1, saved.unansweredCount)
        vm.submit()
        val done = awaitValue(vm.state) { it.phase is PaperPhase.Submitted }.phase as PaperPhase.Submitted
        assertFalse(done.timeUp)
        val exams = koin.get<ExamRepository>()
        // refresh re-reads from the portal, so exam(1) reflects the hand-in and not the list
        // cached earlier.
        assertEquals(ExamStatus.SUBMITTED, runBlocking { exams.refresh(); exams.exam(1) }?.status)
    }

    @Test
    fun `a paper whose time runs out is handed in by itself`() {
        startApp()
        signIn(STUDENT, STUDENT_PASSWORD)
        val exams = koin.get<ExamRepository>()
        runBlocking { exams.refresh() }
        // The stand-in's clock moves to three seconds before the midterm closes, so that is its deadline.
        val closes = runBlocking { exams.exam(1) }!!.closesAt!!
        // shift is the gap from now to three seconds before closing. With closesAt one hour away,
        // shift is 59:57, and the stub's clock then reads three seconds before close.
        val shift = closes - 3.seconds - Clock.System.now()
        portal.state.clock = object : Clock {
            override fun now() = Clock.System.now() + shift
        }
        val vm = koin.get<ExamPaperViewModel> { parametersOf(1L) }
        awaitValue(vm.state) { it.phase == PaperPhase.Open }
        vm.choose(101, 2)
        // Nothing calls submit here: the view model hands the paper in when the time runs out,
        // well inside awaitValue's 10 s.
        val done = awaitValue(vm.state) { it.phase is PaperPhase.Submitted }.phase as PaperPhase.Submitted
        assertTrue(done.timeUp)
    }

    @Test
    fun `see an exam's events and contest one`() {
        startApp()
        signIn(STUDENT, STUDENT_PASSWORD)
        val vm = koin.get<ExamEventsViewModel> { parametersOf(4L) }
        val events = awaitValue(vm.state) { it.events != null }.events!!
        assertEquals(listOf(9001L, 9002L, 9003L), events.map { it.id })
        var closed = false
        // The padded message is kept trimmed, and the callback runs when the contest is done.
        vm.contest(events[0], "  I had to close a pop-up.  ") { closed = true }
        awaitValue(vm.state) { s -> s.events!![0].contestMessage == "I had to close a pop-up." }
        eventually { closed }
        // An event already cleared cannot be contested.
        vm.contest(events[2], "Why?") {}
        // The refusal shows up as contestError on the state, not through the callback.
        awaitValue(vm.state) { it.contestError != null }
    }
}
