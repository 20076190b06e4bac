/*
 * Declares the steps of an exam attempt as one contract: start, save answers, send heartbeats,
 * submit, and queue event reports that go out later in a batch.
 */
package edu.branevia.gicitc.app.data.repo

import edu.branevia.gicitc.app.data.api.ExamAnswer
import edu.branevia.gicitc.app.data.api.ExamAttempt
import edu.branevia.gicitc.app.data.api.ExamAttemptState
import edu.branevia.gicitc.app.data.api.ExamEventReport

import kotlin.time.Instant

interface ExamGateway {
    suspend fun start(examId: Long): ExamAttempt

    suspend fun saveAnswer(
        attemptId: Long,
        questionId: Long,
        selected: List<Int>?,
        text: String?,
    ): ExamAnswer

    suspend fun heartbeat(attemptId: Long, checkedAt: Instant? = null): ExamAttemptState

    suspend fun submit(attemptId: Long): ExamAttempt

    /**
     * Unlike submit, this is a plain call with no result, and it takes the exam id rather than the
     * attempt id.
     */
    fun submitted(examId: Long, at: Instant?)

    /** Queue an event report for the attempt, with an optional photo. */
    fun queue(report: ExamEventReport, photo: ByteArray? = null)

    /** Send the queued events. */
    suspend fun sendEvents(): Boolean

    suspend fun startPhoto(attemptId: Long, photo: ByteArray)
}
