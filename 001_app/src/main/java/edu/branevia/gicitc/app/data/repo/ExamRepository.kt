package edu.branevia.gicitc.app.data.repo

import edu.branevia.gicitc.app.core.AppEnvironment
import edu.branevia.gicitc.app.data.api.ApiException
import edu.branevia.gicitc.app.data.api.ErrorMapper
import edu.branevia.gicitc.app.data.api.Exam
import edu.branevia.gicitc.app.data.api.ExamAnswer
import edu.branevia.gicitc.app.data.api.ExamAttempt
import edu.branevia.gicitc.app.data.api.ExamAttemptState
import edu.branevia.gicitc.app.data.api.ExamEvent
import edu.branevia.gicitc.app.data.api.ExamEventReport
import edu.branevia.gicitc.app.data.api.ExamStatus
import edu.branevia.gicitc.app.data.api.GicitcApi
import edu.branevia.gicitc.app.data.api.SaveExamAnswerRequest
import edu.branevia.gicitc.app.data.api.StartExamRequest
import edu.branevia.gicitc.app.data.cache.CacheStore
import edu.branevia.gicitc.app.data.cache.Cached
import edu.branevia.gicitc.app.data.device.DeviceIdentity
import edu.branevia.gicitc.app.platform.DeviceInfo

import java.util.concurrent.CancellationException

import kotlin.time.Instant

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer

/**
 * The device side of the off-site-exam gate: whether this device supports
 * exam lockdown.
 */
fun canProctorExams(device: DeviceInfo, env: AppEnvironment): Boolean {
    return device.examLockdown
}

/** Whether the face-verification camera preflight runs. */
const val EXAM_CAMERA_CHECKS = true

/**
 * Cache-first access to the student's exams and the proctor [event
 * queue][queue]: the catalogue renders from the cache, and an event
 * reported without connectivity waits locally (photo bytes in
 * [ExamProctorStore], metadata in the cache) and is delivered when the
 * backend is reachable again.
 */
class ExamRepository(
    private val api: GicitcApi,
    private val cache: CacheStore,
    private val identity: DeviceIdentity,
    private val env: AppEnvironment,
    /** Whether this install acts as a proctor device; sent with [start]. */
    val canProctor: Boolean = false,
    /** Holds the photos of queued events. */
    val proctorStore: ExamProctorStore = ExamProctorStore(),
) : ExamGateway {
    private val listSerializer = ListSerializer(Exam.serializer())
    private val reportsSerializer = ListSerializer(ExamEventReport.serializer())

    /** Serializes flushes of the event queue. */
    private val sending = Mutex()

    /** The student's own exams from the cache. */
    fun myExams(): Flow<Cached<List<Exam>>?> =
        cache.documentList(KEY_MINE, Exam.serializer())

    /** One exam from the cached catalogue, if present. */
    suspend fun exam(examId: Long): Exam? = myExams().first()?.data?.firstOrNull { it.id == examId }

    /** Flushes queued events and refreshes the catalogue (updating cache and stream). */
    suspend fun refresh() {
        try {
            sendEvents()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed flush does not block the catalogue refresh.
        }
        // Drop stored photos that no waiting event refers to any more.
        proctorStore.cleanUp(waitingEvents().mapNotNull { it.photo }.toSet())
        // If fetching the catalogue fails, the exception propagates and the cached catalogue stays
        // as it was.
        cache.putDocument(KEY_MINE, listSerializer, api.myExams())
    }

    // ---- Attempt ---------------------------------------------------------

    /**
     * Starts the attempt and, unless it is already submitted, caches the
     * attempt coordinates on the exam entry.
     */
    override suspend fun start(examId: Long): ExamAttempt {
        val attempt = api.startExam(
            examId,
            StartExamRequest(
                deviceId = identity.deviceId(),
                platform = env.platform.apiName,
                appVersion = env.appVersion,
                proctoring = canProctor,
            ),
        )
        // Only an explicit false caches the attempt; a null or true `submitted` leaves the exam
        // entry untouched, so an attempt already handed in is never shown as in progress.
        if (attempt.submitted == false) {
            update(examId) {
                it.copy(
                    status = ExamStatus.IN_PROGRESS,
                    attemptId = attempt.id,
                    startedAt = attempt.startedAt,
                    deadline = attempt.deadline,
                    serverTime = attempt.serverTime,
                )
            }
        }
        return attempt
    }

    /** Saves one answer to the device's active attempt. */
    override suspend fun saveAnswer(
        attemptId: Long,
        questionId: Long,
        selected: List<Int>?,
        text: String?,
    ): ExamAnswer = api.saveExamAnswer(
        attemptId,
        questionId,
        identity.deviceId(),
        SaveExamAnswerRequest(selected, text),
    )

    /** Proctor heartbeat for the attempt, returning its current state. */
    override suspend fun heartbeat(attemptId: Long, checkedAt: Instant?): ExamAttemptState =
        api.examHeartbeat(attemptId, checkedAt)

    /** Submits the attempt and marks the cached exam `Submitted`. */
    override suspend fun submit(attemptId: Long): ExamAttempt {
        val result = api.submitExam(attemptId)
        // The exam to mark comes from the server's reply, not from the caller.
        submitted(result.examId, result.submittedAt)
        return result
    }

    /** Marks the cached exam `Submitted`, keeping the cached time when [at] is null. */
    override fun submitted(examId: Long, at: Instant?) {
        update(examId) { it.copy(status = ExamStatus.SUBMITTED, submittedAt = at ?: it.submittedAt) }
    }

    // ---- Proctor event queue ---------------------------------------------

    /** The undelivered queue, oldest first. */
    fun waitingEvents(): List<ExamEventReport> =
        cache.documentNow(KEY_EVENTS, reportsSerializer).orEmpty()

    /**
     * Queues an event for delivery to a proctor: [photo] is stored in
     * [proctorStore] and only its key travels in the queue document. A waiting
     * copy of the same event is replaced. Bounded at [MAX_WAITING]: the oldest
     * events give way first.
     */
    override fun queue(report: ExamEventReport, photo: ByteArray?) {
        val key = photo?.let {
            // Key from attempt, kind and time so separate events keep separate photos.
            "${report.attemptId}-${report.kind.name}-${report.at.toEpochMilliseconds()}"
                .also { name -> proctorStore.putPhoto(name, it) }
        }
        val kept = if (key == null) report else report.copy(photo = key)
        cache.editDocument(KEY_EVENTS, reportsSerializer) { waiting ->
            val previous = waiting.orEmpty().firstOrNull { it.sameEvent(kept) }
            // The replacing copy goes to the end of the queue, so it is sent after everything
            // already waiting.
            val remaining = waiting.orEmpty().filterNot { it.sameEvent(kept) } + kept.copy(
                // A photoless copy of an event keeps the earlier copy's photo.
                photo = kept.photo ?: previous?.photo,
            )
            // With 100 waiting, queueing one more drops the oldest. That event's photo stays in
            // the store until the next `refresh` cleanup.
            remaining.takeLast(MAX_WAITING)
        }
    }

    /**
     * Delivers the queue in order, one flush at a time. Delivered events and
     * permanent rejections leave the queue; a transient failure stops the
     * flush. Returns whether the queue was fully drained.
     */
    override suspend fun sendEvents(): Boolean = sending.withLock { sendWaiting() }

    private suspend fun sendWaiting(): Boolean {
        while (true) {
            // The queue is re-read on every pass, so events queued during an upload are sent in
            // the same flush. An empty queue counts as drained.
            val next = waitingEvents().firstOrNull() ?: return true
            // A transient failure (offline, server 5xx, 401) keeps the event
            // queued and stops the flush; any other error drops the event so it
            // cannot block every later event behind it.
            val failure = try {
                api.reportExamEvent(next, next.photo?.let { proctorStore.photo(it) })
                null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                e
            }
            // A permanent failure falls through and leaves the queue exactly like a delivery.
            if (failure != null && isTransient(failure)) {
                return false
            }
            // Removal is by value (the first element equal to `next`), not by position. Events
            // queued during the upload therefore stay. If a newer copy of the same event replaced
            // `next` meanwhile, it is not equal, so it stays and is sent on a later pass.
            val left = cache.editDocument(KEY_EVENTS, reportsSerializer) { waiting ->
                waiting.orEmpty() - next
            }
            // This check runs against the queue after removal. A photo still named by a waiting
            // event survives.
            next.photo?.let { name ->
                // Delete the photo only when no still-waiting event shares it.
                if (left.none { it.photo == name }) proctorStore.removePhoto(name)
            }
        }
    }

    /** Uploads the starting photo of an attempt directly, without queueing it. */
    override suspend fun startPhoto(attemptId: Long, photo: ByteArray) {
        api.examStartPhoto(attemptId, photo)
    }

    // ---- Proctor review (student) -----------------------------------------

    /** Event timeline for one exam. */
    suspend fun events(examId: Long): List<ExamEvent> = api.examEvents(examId)

    suspend fun contest(eventId: Long, message: String): ExamEvent = api.contestExamEvent(eventId, message)

    /** Absolute URL for an event photo. */
    fun photoUrl(event: ExamEvent): String? = event.photoUrl?.let { env.absoluteUrl(it) }

    /** Transient: server errors, 401, or network failures. */
    private fun isTransient(e: Throwable): Boolean {
        val apiError = e as? ApiException
        // When a status is present it alone decides: 5xx and 401 count as transient, while any
        // other status, such as 400 or 404, counts as permanent. Without a status, only a network
        // error counts as transient.
        if (apiError?.status != null) return apiError.status >= 500 || apiError.status == 401
        return ErrorMapper.isNetwork(e)
    }

    /**
     * An exam missing from the cached list is left as it is; nothing is added.
     */
    private fun update(examId: Long, transform: (Exam) -> Exam) {
        cache.updateDocument(KEY_MINE, listSerializer) { exams ->
            exams.map { if (it.id == examId) transform(it) else it }
        }
    }

    companion object {
        const val KEY_MINE = "me.exams"
        const val KEY_EVENTS = "me.exams.events"

        /** Hard ceiling on the local queue. */
        const val MAX_WAITING = 100
    }
}
