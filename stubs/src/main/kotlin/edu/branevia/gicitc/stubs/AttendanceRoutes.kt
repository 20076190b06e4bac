// The portal stand-in, attendance area: check-in against the session's token or code
// and time, the student's attendance, and the student's absence requests.
package edu.branevia.gicitc.stubs

import edu.branevia.gicitc.app.data.api.AbsenceRequestStatus
import edu.branevia.gicitc.app.data.api.ApiCodes
import edu.branevia.gicitc.app.data.api.AttendanceDetail
import edu.branevia.gicitc.app.data.api.AttendanceStatus
import edu.branevia.gicitc.app.data.api.CheckInMethod
import edu.branevia.gicitc.app.data.api.CheckInReason
import edu.branevia.gicitc.app.data.api.CheckInRequest
import edu.branevia.gicitc.app.data.api.CheckInResult
import edu.branevia.gicitc.app.data.api.CheckInStatus
import edu.branevia.gicitc.app.data.api.NewAbsenceRequest
import edu.branevia.gicitc.app.data.api.RequestableSession
import edu.branevia.gicitc.app.data.api.RequestableSessions
import edu.branevia.gicitc.app.data.api.SessionState
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.minus
import kotlinx.datetime.plus

/** The attendance and teacher areas' state, made from the seed's `classes` on first use. */
fun PortalState.classes(): Classes = area("classes") { Classes(requireNotNull(seed("classes", ClassesSeed.serializer())), this) }

/** Runs [block] on the classes state, under the lock, after closing the sessions whose time ran out. */
fun <T> PortalState.inClasses(block: Classes.() -> T): T = locked { classes().run { tick(); block() } }

fun ApplicationCall.longParam(name: String): Long = parameters[name]?.toLongOrNull() ?: throw notFound()

fun Route.attendanceRoutes(state: PortalState) {
    signedIn(state) {
        post("attendance/check-in") {
            val r = call.receive<CheckInRequest>()
            val userId = call.caller.userId
            val device = state.locked { devices[userId] }
            call.respond(state.inClasses { checkIn(userId, r, device?.deviceId) })
        }
        route("me/attendance") {
            get {
                val userId = call.caller.userId
                call.respond(state.inClasses { offerings.values.filter { userId in it.students }.map { summary(it, userId) } })
            }
            get("{offeringId}") {
                val userId = call.caller.userId
                val id = call.longParam("offeringId")
                call.respond(state.inClasses {
                    val o = offerings[id]?.takeIf { userId in it.students } ?: throw notFound("Not enrolled in this course")
                    AttendanceDetail(summary(o, userId), recordsOf(o, userId))
                })
            }
        }
        route("me/absence-requests") {
            get {
                val userId = call.caller.userId
                call.respond(state.inClasses {
                    requests.values.filter { it.studentUserId == userId }.map(::current).sortedByDescending { it.createdAt }
                })
            }
            get("sessions") {
                call.respond(state.inClasses { requestable(call.caller.userId) })
            }
            post {
                val r = call.receive<NewAbsenceRequest>()
                call.respond(state.inClasses { request(call.caller.userId, r) })
            }
            delete("{id}") {
                val id = call.longParam("id")
                state.inClasses {
                    val r = requests[id]?.takeIf { it.studentUserId == call.caller.userId } ?: throw notFound()
                    if (r.status != AbsenceRequestStatus.PENDING) {
                        throw problem(HttpStatusCode.Conflict, "Only a pending request can be withdrawn", ApiCodes.NOT_PENDING)
                    }
                    requests.remove(id)
                }
                call.respond(HttpStatusCode.NoContent)
            }
        }
    }
}

/**
 * The check-in rules, in order: a known token (a rotating one or an enabled printed QR) or code,
 * not expired; an open session; the student enrolled; this student's registered device; no
 * earlier check-in. A refusal is an answer with its reason, not an HTTP error.
 */
fun Classes.checkIn(userId: Long, r: CheckInRequest, registered: String?): CheckInResult {
    fun no(reason: CheckInReason) = CheckInResult(accepted = false, reason = reason, message = reason.name)
    val now = portal.now()
    val printedOffering = r.token?.let { t -> printed.entries.firstOrNull { it.value.enabled && it.value.token == t }?.key }
    val session = when {
        printedOffering != null ->
            sessions.values.lastOrNull { it.offering.id == printedOffering && it.state == SessionState.OPEN } ?: return no(CheckInReason.SESSION_CLOSED)
        r.token != null -> {
            val (id, until) = tokens[r.token] ?: return no(CheckInReason.INVALID_CODE)
            if (until <= now) return no(CheckInReason.CODE_EXPIRED)
            sessions.getValue(id)
        }
        else -> sessions.values.lastOrNull { it.code != null && it.code == r.code?.trim() } ?: return no(CheckInReason.INVALID_CODE)
    }
    if (session.state != SessionState.OPEN) return no(CheckInReason.SESSION_CLOSED)
    if (userId !in session.offering.students) return no(CheckInReason.NOT_ENROLLED)
    if (registered == null) return no(CheckInReason.NO_DEVICE)
    if (registered != r.deviceId) return no(CheckInReason.WRONG_DEVICE)
    val record = record(session, userId)
    if (record?.status == AttendanceStatus.PRESENT || record?.status == AttendanceStatus.LATE) return no(CheckInReason.ALREADY_CHECKED_IN)
    val late = lateAt(session, now)
    records[session.id to userId] = Classes.Record(
        if (late) AttendanceStatus.LATE else AttendanceStatus.PRESENT,
        now,
        if (r.token != null) CheckInMethod.QR else CheckInMethod.CODE,
    )
    return CheckInResult(
        accepted = true,
        status = if (late) CheckInStatus.LATE else CheckInStatus.PRESENT,
        sessionId = session.id,
        courseTitle = session.offering.courseTitle,
        checkedInAt = now,
    )
}

/** The student's classes from [ABSENCE_DAYS_BACK] days ago to [ABSENCE_DAYS_AHEAD] days ahead, and which can be asked for. */
private fun Classes.requestable(userId: Long): RequestableSessions {
    val today = portal.today()
    val from = today.minus(ABSENCE_DAYS_BACK, DateTimeUnit.DAY)
    val to = today.plus(ABSENCE_DAYS_AHEAD, DateTimeUnit.DAY)
    val list = sessions.values
        .filter { userId in it.offering.students && it.date in from..to && it.state != SessionState.CANCELLED }
        .sortedBy { it.startsAt }
        .map { s ->
            val status = record(s, userId)?.status?.takeIf { it != AttendanceStatus.NONE }
            val request = requestOf(s.id, userId)
            val blocked = blockReason(status, request?.status)
            RequestableSession(
                sessionId = s.id, offeringId = s.offering.id, courseCode = s.offering.courseCode, courseTitle = s.offering.courseTitle,
                groupName = s.offering.groupName, startsAt = s.startsAt, endsAt = s.endsAt, state = s.state, myStatus = status,
                requestId = request?.id, requestStatus = request?.status, requestable = blocked == null, blockedReason = blocked,
            )
        }
    return RequestableSessions(ABSENCE_DAYS_BACK, ABSENCE_DAYS_AHEAD, from, to, list)
}

private fun blockReason(status: AttendanceStatus?, request: AbsenceRequestStatus?): String? = when {
    request == AbsenceRequestStatus.PENDING || request == AbsenceRequestStatus.APPROVED -> "Already requested"
    status == AttendanceStatus.EXCUSED -> "Already excused"
    status == AttendanceStatus.PRESENT || status == AttendanceStatus.LATE -> "You attended this class"
    else -> null
}

/** One request per session; all of them or none are made. */
private fun Classes.request(userId: Long, r: NewAbsenceRequest): List<edu.branevia.gicitc.app.data.api.AbsenceRequest> {
    val reason = r.reason.trim()
    if (reason.isEmpty()) throw problem(HttpStatusCode.BadRequest, "Give a reason", ApiCodes.REASON_REQUIRED, "reason")
    if (reason.length > 1000) throw problem(HttpStatusCode.BadRequest, "The reason is too long", field = "reason")
    val ids = r.sessionIds.distinct()
    if (ids.isEmpty()) throw problem(HttpStatusCode.BadRequest, "Pick at least one class", ApiCodes.NO_SESSIONS)
    if (ids.size > 30) throw problem(HttpStatusCode.BadRequest, "Pick at most 30 classes", ApiCodes.TOO_MANY_SESSIONS)
    val today = portal.today()
    val picked = ids.map { id ->
        val s = sessions[id] ?: throw notFound("No such class")
        if (userId !in s.offering.students) throw problem(HttpStatusCode.Forbidden, "You are not in this class", ApiCodes.NOT_ENROLLED)
        if (s.state == SessionState.CANCELLED) throw problem(HttpStatusCode.Conflict, "This class was cancelled", ApiCodes.SESSION_CANCELLED)
        if (s.date < today.minus(ABSENCE_DAYS_BACK, DateTimeUnit.DAY)) throw problem(HttpStatusCode.Conflict, "This class is too long ago", ApiCodes.TOO_LATE)
        if (s.date > today.plus(ABSENCE_DAYS_AHEAD, DateTimeUnit.DAY)) throw problem(HttpStatusCode.Conflict, "This class is too far ahead", ApiCodes.TOO_EARLY)
        val status = record(s, userId)?.status
        if (status == AttendanceStatus.EXCUSED) throw problem(HttpStatusCode.Conflict, "You are already excused", ApiCodes.ALREADY_EXCUSED)
        val earlier = requestOf(s.id, userId)?.status
        if (earlier == AbsenceRequestStatus.PENDING || earlier == AbsenceRequestStatus.APPROVED) {
            throw problem(HttpStatusCode.Conflict, "You already asked for this class", ApiCodes.ALREADY_REQUESTED)
        }
        s
    }
    return picked.map { s -> newRequest(s, userId, reason, portal.now()).also { requests[it.id] = it } }.map(::current)
}
