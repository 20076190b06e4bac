/*
 * Tests ExamPaperSession's autosave, retry, server time-up and paste limits, and FaceScan's
 * sequence of steps, all against fakes. FakeGateway records each save and throws any queued
 * exceptions first. The test clock follows runTest's virtual time, so debounce and retry delays
 * can be stepped with advanceTimeBy. FakeReader reports a chosen face count, a head turn through
 * landmark positions and one of two identity vectors, so FaceScan's hints and steps can be driven
 * frame by frame.
 */
package edu.branevia.gicitc.app

import edu.branevia.gicitc.app.data.api.ApiException
import edu.branevia.gicitc.app.data.api.ExamAnswer
import edu.branevia.gicitc.app.data.api.ExamAttempt
import edu.branevia.gicitc.app.data.api.ExamAttemptState
import edu.branevia.gicitc.app.data.api.ExamEventReport
import edu.branevia.gicitc.app.data.api.ExamOption
import edu.branevia.gicitc.app.data.api.ExamProctoring
import edu.branevia.gicitc.app.data.api.ExamQuestion
import edu.branevia.gicitc.app.data.api.ExamQuestionType
import edu.branevia.gicitc.app.data.api.Problem
import edu.branevia.gicitc.app.data.repo.ExamGateway
import edu.branevia.gicitc.app.feature.exams.ExamPaperSession
import edu.branevia.gicitc.app.feature.exams.PaperPhase
import edu.branevia.gicitc.app.proctor.FaceFound
import edu.branevia.gicitc.app.proctor.FaceReader
import edu.branevia.gicitc.app.proctor.FaceScan
import edu.branevia.gicitc.app.proctor.ProctorImage
import edu.branevia.gicitc.app.proctor.ScanHint
import edu.branevia.gicitc.app.proctor.ScanStep
import java.io.IOException
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Clock
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.Test

/** The rules a sitting rests on: autosave, retry and paste in [ExamPaperSession], and [FaceScan]'s steps. */
@OptIn(ExperimentalCoroutinesApi::class)
class ExamRulesTest {

    /** A gateway that records saves and fails the next ones on request. */
    private class FakeGateway(private val proctoring: ExamProctoring, private val deadline: Instant) : ExamGateway {
        /**
         * Each save is stored as the question id paired with its text, or with the selected list's
         * string form when there is no text.
         */
        val saves = mutableListOf<Pair<Long, String?>>()
        /**
         * Queued exceptions are thrown one per save call, in order.
         */
        val failures = ArrayDeque<Exception>()

        /**
         * Two questions: 1 is single choice with options 1 and 2, and 2 is short text.
         */
        override suspend fun start(examId: Long) = ExamAttempt(
            id = 7, examId = examId, deadline = deadline, proctoring = proctoring,
            questions = listOf(
                ExamQuestion(1, 1, ExamQuestionType.SINGLE, "q1", options = listOf(ExamOption(1, "a"), ExamOption(2, "b"))),
                ExamQuestion(2, 2, ExamQuestionType.SHORT_TEXT, "q2"),
            ),
        )

        override suspend fun saveAnswer(attemptId: Long, questionId: Long, selected: List<Int>?, text: String?): ExamAnswer {
            // A failing save records nothing, so saves lists only the saves that went through.
            failures.removeFirstOrNull()?.let { throw it }
            saves += questionId to (text ?: selected.toString())
            return ExamAnswer(questionId)
        }

        /**
         * Heartbeats always report the fixed deadline one hour ahead, so no test ends on time.
         */
        override suspend fun heartbeat(attemptId: Long, checkedAt: Instant?) = ExamAttemptState(attemptId, deadline = deadline)
        /**
         * The remaining calls do nothing that these tests check.
         */
        override suspend fun submit(attemptId: Long) = ExamAttempt(attemptId)
        override fun submitted(examId: Long, at: Instant?) = Unit
        override fun queue(report: ExamEventReport, photo: ByteArray?) = Unit
        override suspend fun sendEvents() = true
        override suspend fun startPhoto(attemptId: Long, photo: ByteArray) = Unit
    }

    private fun TestScope.clock(): Clock = object : Clock {
        // Adds virtual time to a fixed epoch, so now advances exactly as the test scheduler does.
        override fun now() = Instant.fromEpochMilliseconds(1_800_000_000_000 + testScheduler.currentTime)
    }

    private fun TestScope.openSession(proctoring: ExamProctoring = ExamProctoring.NONE): Pair<ExamPaperSession, FakeGateway> {
        val clock = clock()
        val gateway = FakeGateway(proctoring, clock.now() + 1.hours)
        // backgroundScope coroutines are cancelled when the test ends, so the session's loops do
        // not keep runTest waiting.
        val session = ExamPaperSession(1, gateway, clock, backgroundScope)
        session.open()
        // Lets open's start call finish before the test acts.
        runCurrent()
        return session to gateway
    }

    // ---- ExamPaperSession ----

    @Test
    fun `a choice saves at once, typed text only after the pause, and the newest text wins`() = runTest {
        val (session, gateway) = openSession()
        // Picks option 2 for question 1.
        session.choose(1, 2)
        runCurrent()
        // The choice is saved without any pause, with the selected list [2].
        assertEquals(listOf<Pair<Long, String?>>(1L to "[2]"), gateway.saves)
        session.type(2, "net")
        session.type(2, "network")
        // 800 ms after the last keystroke, no text save has happened yet.
        advanceTimeBy(800.milliseconds)
        assertEquals(1, gateway.saves.size)
        // By 1000 ms a single save arrives holding the newest text; the earlier text is never
        // sent.
        advanceTimeBy(200.milliseconds)
        assertEquals<Pair<Long, String?>>(2L to "network", gateway.saves.last())
        // Once the save succeeds, the question leaves pending.
        assertTrue(session.state.value.pending.isEmpty())
    }

    @Test
    fun `a failed save keeps the answer pending and is retried`() = runTest {
        val (session, gateway) = openSession()
        // Only the next save throws; later saves succeed.
        gateway.failures += IOException("offline")
        session.choose(1, 1)
        runCurrent()
        // The failed question stays pending and saveError is set.
        assertEquals(setOf(1L), session.state.value.pending)
        assertNotNull(session.state.value.saveError)
        // Waiting one retry period plus a margin lets the retry run and succeed, which clears both
        // pending and the error.
        advanceTimeBy(ExamPaperSession.RETRY + 1.seconds)
        assertTrue(session.state.value.pending.isEmpty())
        assertNull(session.state.value.saveError)
    }

    @Test
    fun `the server closing the attempt on a save ends the paper as time up`() = runTest {
        val (session, gateway) = openSession()
        // A 409 carrying EXAM_TIME_UP means the server closed the attempt, not a save error to
        // retry.
        gateway.failures += ApiException(409, Problem(code = "EXAM_TIME_UP"))
        session.choose(1, 1)
        runCurrent()
        assertEquals(PaperPhase.Submitted(timeUp = true), session.state.value.phase)
    }

    @Test
    fun `a proctored paper refuses a large paste, and no paper takes more than the limit`() = runTest {
        val (proctored, _) = openSession(ExamProctoring.STANDARD)
        // Thirty characters added at once are accepted on a proctored paper.
        assertTrue(proctored.type(2, "a".repeat(30)))
        // Adding 31 characters in one call is refused. The call returns false, and the answer
        // keeps its earlier text.
        assertFalse(proctored.type(2, "a".repeat(30) + "b".repeat(31)))
        assertEquals("a".repeat(30), proctored.state.value.answers[2]?.text)
        val (plain, _) = openSession()
        // Without proctoring, a 500-character paste is accepted.
        assertTrue(plain.type(2, "c".repeat(500)))
        // Text over the length limit is refused whole, so the stored answer stays at 500
        // characters.
        plain.type(2, "c".repeat(2001))
        assertEquals(500, plain.state.value.answers[2]?.text?.length)
    }

    /** Faces with a given turn; identity is a fixed vector unless [stranger] is set. */
    private class FakeReader : FaceReader {
        /**
         * turn moves the nose landmark ten pixels sideways per unit; 0 puts it midway between the
         * eyes.
         */
        var turn = 0f
        var faces = 1
        var stranger = false
        override fun faces(image: ProctorImage): List<FaceFound> = List(faces) {
            // Landmarks 0, 2 and 4 are the x of the left eye, the right eye and the nose.
            FaceFound(10f, 10f, 60f, 60f, floatArrayOf(40f, 0f, 60f, 0f, 50f + turn * 10f, 0f), 0.9f)
        }
        /**
         * The two vectors are orthogonal, so a stranger's embedding shares nothing with the usual
         * one.
         */
        override fun embedding(image: ProctorImage, face: FaceFound) = if (stranger) floatArrayOf(0f, 1f) else floatArrayOf(1f, 0f)
    }

    /**
     * A bright frame and a dark frame of the same size; only the dark one produces the LIGHT hint.
     */
    private val light = ProctorImage(100, 100, IntArray(100 * 100) { 0xFFFFFFFF.toInt() })
    private val dark = ProctorImage(100, 100, IntArray(100 * 100) { 0xFF000000.toInt() })

    // ---- FaceScan ----

    @Test
    fun `three straight samples, one side, the other side, then straight again`() {
        val reader = FakeReader()
        val scan = FaceScan(reader)
        // Three straight frames complete the first step.
        repeat(3) { scan.feed(light) }
        assertEquals(ScanStep.ONE_SIDE, scan.step)
        // A turn to either side is accepted first.
        reader.turn = 0.5f
        assertEquals(ScanStep.OTHER_SIDE, scan.feed(light))
        // Repeating the same side does not advance the scan; the other side is still needed.
        assertEquals(ScanStep.OTHER_SIDE, scan.feed(light))
        reader.turn = -0.5f
        // The opposite turn moves the scan on to looking straight again.
        assertEquals(ScanStep.LOOK_AGAIN, scan.feed(light))
        reader.turn = 0f
        assertEquals(ScanStep.DONE, scan.feed(light))
        // A finished scan keeps a portrait.
        assertNotNull(scan.portrait)
    }

    @Test
    fun `bad frames give a hint and keep the step, and another person at the end starts over`() {
        val reader = FakeReader()
        val scan = FaceScan(reader)
        // A frame that is too dark sets the LIGHT hint and leaves the step unchanged.
        scan.feed(dark)
        assertEquals(ScanHint.LIGHT, scan.hint)
        // Two faces give the ONE_PERSON hint.
        reader.faces = 2
        scan.feed(light)
        assertEquals(ScanHint.ONE_PERSON, scan.hint)
        reader.faces = 1
        repeat(3) { scan.feed(light) }
        reader.turn = 0.5f; scan.feed(light)
        reader.turn = -0.5f; scan.feed(light)
        reader.turn = 0f
        // A different identity at the final straight look sends the scan back to LOOK and drops
        // the reference taken earlier.
        reader.stranger = true
        assertEquals(ScanStep.LOOK, scan.feed(light))
        assertNull(scan.reference)
    }
}
