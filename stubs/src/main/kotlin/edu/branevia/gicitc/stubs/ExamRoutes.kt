// The portal stand-in, exams area: a student's exams with their status now, sitting one
// (start, answers, heartbeat, submit; choice answers are marked, and an attempt closes at its
// deadline), proctoring events with their photos, the start photo, and contesting an event.
package edu.branevia.gicitc.stubs

import edu.branevia.gicitc.app.data.api.ApiCodes
import edu.branevia.gicitc.app.data.api.AppJson
import edu.branevia.gicitc.app.data.api.ContestExamEvent
import edu.branevia.gicitc.app.data.api.Exam
import edu.branevia.gicitc.app.data.api.ExamAnswer
import edu.branevia.gicitc.app.data.api.ExamAttempt
import edu.branevia.gicitc.app.data.api.ExamAttemptState
import edu.branevia.gicitc.app.data.api.ExamAttemptStatus
import edu.branevia.gicitc.app.data.api.ExamEvent
import edu.branevia.gicitc.app.data.api.ExamEventReport
import edu.branevia.gicitc.app.data.api.ExamHeartbeat
import edu.branevia.gicitc.app.data.api.ExamOption
import edu.branevia.gicitc.app.data.api.ExamProctoring
import edu.branevia.gicitc.app.data.api.ExamQuestion
import edu.branevia.gicitc.app.data.api.ExamQuestionType
import edu.branevia.gicitc.app.data.api.ExamStatus
import edu.branevia.gicitc.app.data.api.SaveExamAnswerRequest
import edu.branevia.gicitc.app.data.api.StartExamRequest
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.request.receiveMultipart
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import io.ktor.utils.io.readRemaining
import kotlin.math.min
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant
import kotlinx.io.readByteArray
import kotlinx.serialization.Serializable

@Serializable
private class SeedQuestion(
    val id: Long,
    val type: ExamQuestionType,
    val text: String,
    val points: Double = 1.0,
    val options: List<ExamOption> = emptyList(),
    /** Option ids of the right answer; empty for written questions, which the teacher marks. */
    val correct: List<Int> = emptyList(),
)

/** Times are minutes from the stand-in's start, so the seed never goes stale. */
@Serializable
private class SeedExam(
    val id: Long,
    val offeringId: Long,
    val courseCode: String,
    val courseTitle: String,
    val groupName: String? = null,
    val title: String,
    val instructions: String? = null,
    val durationMinutes: Int,
    val opensInMinutes: Long,
    val closesInMinutes: Long,
    val room: String? = null,
    val seat: String? = null,
    val proctoring: ExamProctoring = ExamProctoring.NONE,
    val startPhoto: Boolean = false,
    val resultsReleased: Boolean = false,
    val students: List<Long>,
    val questions: List<SeedQuestion>,
)

/** A finished attempt and the events it raised, as the seed gives them. */
@Serializable
private class SeedSitting(val examId: Long, val userId: Long, val submittedAgoMinutes: Long, val score: Double = 0.0, val events: List<ExamEvent> = emptyList())

@Serializable
private class ExamsSeed(val exams: List<SeedExam> = emptyList(), val sittings: List<SeedSitting> = emptyList())

private class Attempt(
    val id: Long,
    val exam: SeedExam,
    val userId: Long,
    val deviceId: String,
    val proctoring: Boolean,
    val startedAt: Instant,
    val deadline: Instant,
) {
    val answers = LinkedHashMap<Long, ExamAnswer>()
    var submittedAt: Instant? = null
    var submittedBy: String? = null
    var score: Double? = null
    var startPhoto: ByteArray? = null
}

private class StoredEvent(val examId: Long, val userId: Long, var event: ExamEvent)

private class ExamsState(val exams: List<SeedExam>, val opensFrom: Instant) {
    val attempts = mutableListOf<Attempt>()
    val events = mutableListOf<StoredEvent>()
    val photos = HashMap<Long, ByteArray>()

    fun opens(e: SeedExam) = opensFrom + e.opensInMinutes.minutes
    fun closes(e: SeedExam) = opensFrom + e.closesInMinutes.minutes
}

private fun PortalState.exams(): ExamsState = area("exams") {
    val seed = seed("exams", ExamsSeed.serializer()) ?: ExamsSeed()
    ExamsState(seed.exams, now()).also { s ->
        seed.sittings.forEach { sit ->
            val exam = s.exams.first { it.id == sit.examId }
            val at = now() - sit.submittedAgoMinutes.minutes
            val attempt = Attempt(newId(), exam, sit.userId, "seed", exam.proctoring != ExamProctoring.NONE, at - exam.durationMinutes.minutes, at)
            attempt.submittedAt = at
            attempt.submittedBy = "STUDENT"
            attempt.score = sit.score
            s.attempts += attempt
            // The events fall inside the sitting, a few minutes apart.
            sit.events.forEachIndexed { i, e -> s.events += StoredEvent(exam.id, sit.userId, e.copy(at = attempt.startedAt + (i + 1).times(4).minutes)) }
        }
    }
}

/** Closes an attempt whose time is over, as if handed in then; choice answers are marked. */
private fun PortalState.settle(a: Attempt) {
    if (a.submittedAt == null && now() >= a.deadline) close(a, a.deadline, "TIME_UP")
}

private fun close(a: Attempt, at: Instant, by: String) {
    a.submittedAt = at
    a.submittedBy = by
    a.score = a.exam.questions.filter { it.correct.isNotEmpty() && a.answers[it.id]?.selected?.sorted() == it.correct.sorted() }
        .sumOf { it.points }
}

private fun SeedExam.questionsOut() = questions.mapIndexed { i, q -> ExamQuestion(q.id, i + 1, q.type, q.text, q.points, q.options) }

private fun ExamsState.examFor(state: PortalState, e: SeedExam, userId: Long): Exam {
    val attempt = attempts.lastOrNull { it.exam.id == e.id && it.userId == userId }?.also { state.settle(it) }
    val now = state.now()
    val status = when {
        attempt?.submittedAt != null -> ExamStatus.SUBMITTED
        attempt != null -> ExamStatus.IN_PROGRESS
        now < opens(e) -> ExamStatus.UPCOMING
        now < closes(e) -> ExamStatus.OPEN
        else -> ExamStatus.MISSED
    }
    return Exam(
        id = e.id, offeringId = e.offeringId, courseCode = e.courseCode, courseTitle = e.courseTitle, groupName = e.groupName,
        title = e.title, instructions = e.instructions, durationMinutes = e.durationMinutes, questionCount = e.questions.size,
        maxScore = e.questions.sumOf { it.points }, opensAt = opens(e), closesAt = closes(e), room = e.room, seat = e.seat,
        proctoring = e.proctoring, startPhoto = e.startPhoto, status = status, attemptId = attempt?.id,
        startedAt = attempt?.startedAt, deadline = attempt?.deadline, submittedAt = attempt?.submittedAt,
        resultsReleased = e.resultsReleased, score = attempt?.score?.takeIf { e.resultsReleased }, serverTime = now,
    )
}

private fun PortalState.attemptOut(a: Attempt) = ExamAttempt(
    id = a.id, examId = a.exam.id, title = a.exam.title, instructions = a.exam.instructions,
    status = if (a.submittedAt != null) ExamAttemptStatus.SUBMITTED else ExamAttemptStatus.IN_PROGRESS,
    startedAt = a.startedAt, deadline = a.deadline, submittedAt = a.submittedAt, submittedBy = a.submittedBy, serverTime = now(),
    proctoring = if (a.proctoring) a.exam.proctoring else ExamProctoring.NONE,
    startPhotoRequired = a.proctoring && a.exam.startPhoto && a.startPhoto == null,
    questions = a.exam.questionsOut(), answers = a.answers.values.toList(),
)

private fun PortalState.stateOut(a: Attempt) = ExamAttemptState(
    a.id, if (a.submittedAt != null) ExamAttemptStatus.SUBMITTED else ExamAttemptStatus.IN_PROGRESS,
    a.deadline, a.submittedAt, a.submittedBy, now(),
)

private fun conflict(detail: String, code: String) = problem(HttpStatusCode.Conflict, detail, code)

/** The caller's own attempt [id] (404 for anyone else's), settled against its deadline. */
private fun ApplicationCall.attempt(state: PortalState): Attempt {
    val id = parameters["a"]?.toLongOrNull() ?: throw notFound()
    val a = state.exams().attempts.firstOrNull { it.id == id && it.userId == caller.userId } ?: throw notFound("No such attempt")
    state.settle(a)
    return a
}

private fun Attempt.open() {
    if (submittedAt != null) {
        throw conflict("The exam was handed in", if (submittedBy == "TIME_UP") ApiCodes.EXAM_TIME_UP else ApiCodes.EXAM_SUBMITTED)
    }
}

/** The multipart parts of an upload: the `report` JSON and the `photo` bytes. */
private suspend fun ApplicationCall.uploadParts(): Pair<String?, ByteArray?> {
    var report: String? = null
    var photo: ByteArray? = null
    receiveMultipart().forEachPart { part ->
        when {
            part is PartData.FormItem && part.name == "report" -> report = part.value
            part is PartData.FileItem && part.name == "photo" -> photo = part.provider().readRemaining().readByteArray()
        }
        part.dispose()
    }
    return report to photo
}

fun Route.examRoutes(state: PortalState) {
    // The evidence photos the events link to; their ids are not guessable from the event list alone.
    get("exam-photos/{id}") {
        val bytes = state.locked { exams().photos[call.parameters["id"]?.toLongOrNull()] } ?: throw notFound()
        call.respondBytes(bytes, ContentType.Image.JPEG)
    }

    signedIn(state) {
        get("me/exams") {
            val me = call.caller.userId
            call.respond(state.locked { exams().run { exams.filter { me in it.students }.map { examFor(state, it, me) } } })
        }

        post("me/exams/{id}/attempt") {
            val r = call.receive<StartExamRequest>()
            val me = call.caller.userId
            val out = state.locked {
                val s = exams()
                val exam = s.exams.firstOrNull { it.id == call.parameters["id"]?.toLongOrNull() && me in it.students } ?: throw notFound("No such exam")
                val earlier = s.attempts.lastOrNull { it.exam.id == exam.id && it.userId == me }?.also { settle(it) }
                when {
                    earlier != null -> {
                        earlier.open()
                        if (earlier.deviceId != r.deviceId) throw conflict("The exam is open on another device", ApiCodes.EXAM_OTHER_DEVICE)
                        attemptOut(earlier)
                    }
                    now() < s.opens(exam) -> throw conflict("The exam is not open yet", ApiCodes.EXAM_NOT_OPEN)
                    now() >= s.closes(exam) -> throw conflict("The exam is closed", ApiCodes.EXAM_CLOSED)
                    // As at check-in: the exam is sat on the device the student registered.
                    devices[me]?.deviceId != r.deviceId -> throw problem(HttpStatusCode.Forbidden, "Register this device first", ApiCodes.EXAM_DEVICE_NOT_REGISTERED)
                    else -> {
                        val deadline = Instant.fromEpochMilliseconds(
                            min((now() + exam.durationMinutes.minutes).toEpochMilliseconds(), s.closes(exam).toEpochMilliseconds()),
                        )
                        val a = Attempt(newId(), exam, me, r.deviceId, r.proctoring && exam.proctoring != ExamProctoring.NONE, now(), deadline)
                        s.attempts += a
                        attemptOut(a)
                    }
                }
            }
            call.respond(out)
        }

        route("exam-attempts/{a}") {
            put("answers/{q}") {
                val r = call.receive<SaveExamAnswerRequest>()
                val out = state.locked {
                    val a = call.attempt(state)
                    a.open()
                    if (call.request.queryParameters["deviceId"] != a.deviceId) {
                        throw conflict("The exam is open on another device", ApiCodes.EXAM_OTHER_DEVICE)
                    }
                    val q = a.exam.questions.firstOrNull { it.id == call.parameters["q"]?.toLongOrNull() } ?: throw notFound("No such question")
                    val selected = r.selected.orEmpty()
                    if (selected.any { id -> q.options.none { it.id == id } }) {
                        throw problem(HttpStatusCode.UnprocessableEntity, "Unknown option", field = "selected")
                    }
                    if ((r.text?.length ?: 0) > 2000) throw problem(HttpStatusCode.UnprocessableEntity, "At most 2000 characters", field = "text")
                    ExamAnswer(q.id, selected, r.text, now()).also { a.answers[q.id] = it }
                }
                call.respond(out)
            }
            post("heartbeat") {
                call.receive<ExamHeartbeat>()
                call.respond(state.locked { stateOut(call.attempt(state)) })
            }
            post("submit") {
                val out = state.locked {
                    val a = call.attempt(state)
                    if (a.submittedAt != null && a.submittedBy != "TIME_UP") throw conflict("The exam was handed in", ApiCodes.EXAM_SUBMITTED)
                    // Handed in at the bell: the attempt closed itself, and the late submit gets that result.
                    if (a.submittedAt == null) close(a, now(), "STUDENT")
                    attemptOut(a)
                }
                call.respond(out)
            }
            post("events") {
                val (json, photo) = call.uploadParts()
                val report = AppJson.decodeFromString(ExamEventReport.serializer(), json ?: throw problem(HttpStatusCode.BadRequest, "The report is missing"))
                state.locked {
                    val a = call.attempt(state)
                    if (report.attemptId != a.id) throw problem(HttpStatusCode.BadRequest, "The report names another attempt")
                    val s = exams()
                    val id = newId()
                    val photoUrl = photo?.let { s.photos[id] = it; "/api/v1/exam-photos/$id" }
                    s.events += StoredEvent(a.exam.id, a.userId, ExamEvent(id, report.kind, report.at, report.question, report.detail, photoUrl))
                }
                call.respond(HttpStatusCode.NoContent)
            }
            post("start-photo") {
                val photo = call.uploadParts().second ?: throw problem(HttpStatusCode.BadRequest, "The photo is missing")
                state.locked { call.attempt(state).startPhoto = photo }
                call.respond(HttpStatusCode.NoContent)
            }
        }

        get("me/exams/{id}/events") {
            val me = call.caller.userId
            val examId = call.parameters["id"]?.toLongOrNull()
            call.respond(state.locked { exams().events.filter { it.examId == examId && it.userId == me }.map { it.event } })
        }

        post("me/exam-events/{id}/contest") {
            val message = call.receive<ContestExamEvent>().message.trim()
            if (message.isEmpty() || message.length > 500) {
                throw problem(HttpStatusCode.UnprocessableEntity, "Write 1 to 500 characters", field = "message")
            }
            val out = state.locked {
                val stored = exams().events.firstOrNull { it.event.id == call.parameters["id"]?.toLongOrNull() && it.userId == call.caller.userId }
                    ?: throw notFound("No such event")
                if (stored.event.cleared) throw problem(HttpStatusCode.Conflict, "This event was cleared")
                stored.event = stored.event.copy(contestMessage = message, contestedAt = now())
                stored.event
            }
            call.respond(out)
        }
    }
}
