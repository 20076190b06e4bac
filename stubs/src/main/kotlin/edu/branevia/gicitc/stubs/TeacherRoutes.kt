// The portal stand-in, teacher area: the day's sessions, opening and the rotating QR,
// the live list, marks and roll call, time changes, class notes, absence decisions, totals,
// labs to mark, the teaching report and the printed QR.
package edu.branevia.gicitc.stubs

import edu.branevia.gicitc.app.data.api.AbsenceRequestStatus
import edu.branevia.gicitc.app.data.api.AdHocSessionRequest
import edu.branevia.gicitc.app.data.api.ApiCodes
import edu.branevia.gicitc.app.data.api.AttendanceStatus
import edu.branevia.gicitc.app.data.api.ClassNote
import edu.branevia.gicitc.app.data.api.ClassNoteRequest
import edu.branevia.gicitc.app.data.api.ClassNoteRole
import edu.branevia.gicitc.app.data.api.ClassNotes
import edu.branevia.gicitc.app.data.api.ExtendRequest
import edu.branevia.gicitc.app.data.api.MarkRequest
import edu.branevia.gicitc.app.data.api.OfferingSessionTotals
import edu.branevia.gicitc.app.data.api.OpenSessionRequest
import edu.branevia.gicitc.app.data.api.PendingCount
import edu.branevia.gicitc.app.data.api.PreviousClassNote
import edu.branevia.gicitc.app.data.api.PrintedQrInfo
import edu.branevia.gicitc.app.data.api.PrintedQrUpdate
import edu.branevia.gicitc.app.data.api.RejectAbsenceRequest
import edu.branevia.gicitc.app.data.api.Role
import edu.branevia.gicitc.app.data.api.RollCallRequest
import edu.branevia.gicitc.app.data.api.SavedClassNote
import edu.branevia.gicitc.app.data.api.SessionState
import edu.branevia.gicitc.app.data.api.SessionTotals
import edu.branevia.gicitc.app.data.api.TaughtSession
import edu.branevia.gicitc.app.data.api.TeacherChoice
import edu.branevia.gicitc.app.data.api.TeacherTotals
import edu.branevia.gicitc.app.data.api.TeachingCounts
import edu.branevia.gicitc.app.data.api.TeachingPeriod
import edu.branevia.gicitc.app.data.api.TeachingReport
import edu.branevia.gicitc.app.data.api.TeachingTeachers
import edu.branevia.gicitc.app.data.api.TimeChangeRequest
import edu.branevia.gicitc.app.data.api.UnmarkedLabs
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import kotlin.time.Duration.Companion.minutes
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.minus
import kotlinx.datetime.plus

fun Route.teacherRoutes(state: PortalState) {
    signedIn(state) {
        route("teach") {
            classSessionRoutes(state)
            route("class-notes") {
                get {
                    val (caller, q) = call.teacher() to call.request.queryParameters
                    val offeringId = q["offeringId"]?.toLongOrNull() ?: throw notFound()
                    val key = "$offeringId|${date(q["date"])}|${q["start"]}"
                    call.respond(state.inClasses {
                        taught(caller, offerings[offeringId] ?: throw notFound())
                        val previous = notes.entries.filter { it.key.startsWith("$offeringId|") && it.key < key }.maxByOrNull { it.key }
                        ClassNotes(
                            ClassNoteRole.TEACHER,
                            notes[key],
                            previous?.let { (k, n) -> PreviousClassNote(LocalDate.parse(k.split('|')[1]), k.split('|')[2], n.lastSlide, n.nextPoints) },
                        )
                    })
                }
                put {
                    val caller = call.teacher()
                    val r = call.receive<ClassNoteRequest>()
                    call.respond(state.inClasses {
                        taught(caller, offerings[r.offeringId] ?: throw notFound())
                        val key = "${r.offeringId}|${r.date}|${r.start}"
                        val parts = listOf(r.points, r.lastSlide, r.nextPoints).map { it?.trim()?.ifEmpty { null } }
                        // All parts blank clears the note.
                        if (parts.all { it == null }) {
                            notes.remove(key)
                            SavedClassNote(null)
                        } else {
                            SavedClassNote(ClassNote(parts[0], parts[1], parts[2], portal.now()).also { notes[key] = it })
                        }
                    })
                }
                get("keys") {
                    val caller = call.teacher()
                    val from = date(call.request.queryParameters["from"])
                    val to = date(call.request.queryParameters["to"])
                    call.respond(state.inClasses {
                        val mine = offerings.values.filter { it.teacherId == caller.userId }.map { it.id }.toSet()
                        notes.keys.filter { k -> k.split('|').let { it[0].toLong() in mine && LocalDate.parse(it[1]) in from..to } }
                    })
                }
            }
            get("session-totals") {
                val caller = call.teacher()
                call.respond(state.inClasses {
                    val rows = offerings.values.filter { it.teacherId == caller.userId }.map { o ->
                        OfferingSessionTotals(o.id, o.courseCode, o.courseTitle, o.groupName, termFrom, termTo,
                            sessionCounts(sessions.values.filter { it.offering.id == o.id }))
                    }
                    SessionTotals(null, seed.termName, portal.now(), rows,
                        sessionCounts(sessions.values.filter { s -> rows.any { it.offeringId == s.offering.id } }))
                })
            }
            get("unmarked-labs") {
                val caller = call.teacher()
                call.respond(state.inClasses {
                    val labs = seed.labs.filter { offerings[it.offeringId]?.teacherId == caller.userId }
                        .map { l -> l.copy(waitingCount = l.submissions.size, oldestSubmittedAt = l.submissions.mapNotNull { it.submittedAt }.minOrNull()) }
                    UnmarkedLabs(labs, labs.sumOf { it.waitingCount })
                })
            }
            decisionRoutes(state)
            get("report") {
                val caller = call.teacher()
                val period = period(call)
                val teacherId = call.request.queryParameters["teacherId"]?.toLongOrNull() ?: caller.userId
                if (teacherId != caller.userId && caller.user.role != Role.ADMIN) throw problem(HttpStatusCode.Forbidden, "Only an admin sees other teachers")
                call.respond(state.inClasses {
                    val taught = taughtSessions(teacherId, period)
                    TeachingReport(
                        teacherId, state.locked { accounts[teacherId]?.user?.displayName }.orEmpty(), period, taught, teachingCounts(taught),
                        if (caller.user.role == Role.ADMIN) teacherIds().map { TeacherChoice(it, state.accounts[it]?.user?.displayName.orEmpty()) } else emptyList(),
                    )
                })
            }
            get("report/teachers") {
                call.requireRole(Role.ADMIN)
                val period = period(call)
                call.respond(state.inClasses {
                    val rows = teacherIds().map { id ->
                        TeacherTotals(id, state.accounts[id]?.user?.displayName.orEmpty(), offerings.values.count { it.teacherId == id },
                            teachingCounts(taughtSessions(id, period)))
                    }
                    TeachingTeachers(period, rows, teachingCounts(teacherIds().flatMap { taughtSessions(it, period) }))
                })
            }
            route("offerings/{offeringId}/printed-qr") {
                get { call.respond(state.printedQr(call) { }) }
                put {
                    val enabled = call.receive<PrintedQrUpdate>().enabled
                    call.respond(state.printedQr(call) { p ->
                        if (enabled && p.version == 0) regenerate(p)
                        p.enabled = enabled
                        p.updatedAt = portal.now()
                    })
                }
                // A new code: copies printed before stop working.
                post("regenerate") { call.respond(state.printedQr(call) { p -> regenerate(p); p.enabled = true }) }
            }
        }
    }
}

/** Sessions of one teacher: the day list, opening, token, live list, marks, roll call, extend, close and time. */
private fun Route.classSessionRoutes(state: PortalState) = route("sessions") {
    get {
        val caller = call.teacher()
        val day = call.request.queryParameters["date"]?.let { date(it) }
        call.respond(state.inClasses {
            val on = day ?: portal.today()
            sessions.values.filter { it.offering.teacherId == caller.userId && it.date == on }.sortedBy { it.startsAt }.map(::dto)
        })
    }
    post {
        val caller = call.teacher()
        val r = call.receive<AdHocSessionRequest>()
        call.respond(state.inClasses { dto(adHoc(offerings[r.offeringId]?.also { taught(caller, it) } ?: throw notFound(), r.minutes)) })
    }
    route("{id}") {
        post("open") {
            val minutes = call.receive<OpenSessionRequest>().minutes
            call.respond(state.withSession(call) { s ->
                if (s.state == SessionState.CANCELLED) throw problem(HttpStatusCode.Conflict, "This class was cancelled", ApiCodes.SESSION_CANCELLED)
                open(s, portal.now(), minutes)
                dto(s)
            })
        }
        get("token") {
            call.respond(state.withSession(call) { s ->
                if (s.state != SessionState.OPEN) throw problem(HttpStatusCode.Conflict, "The session is not open")
                token(s)
            })
        }
        get("live") { call.respond(state.withSession(call) { s -> live(s) }) }
        put("records/{userId}") {
            val r = call.receive<MarkRequest>()
            val userId = call.longParam("userId")
            state.withSession(call) { s ->
                if (userId !in s.offering.students) throw notFound("No such student in this class")
                mark(s, userId, r.status, r.reason)
            }
            call.respond(HttpStatusCode.NoContent)
        }
        post("extend") {
            val minutes = call.receive<ExtendRequest>().minutes
            if (minutes !in 1..120) throw problem(HttpStatusCode.BadRequest, "Extend by 1 to 120 minutes", field = "minutes")
            call.respond(state.withSession(call) { s ->
                if (s.state != SessionState.OPEN) throw problem(HttpStatusCode.Conflict, "The session is not open")
                s.closesAt = maxOf(s.closesAt!!, portal.now()) + minutes.minutes
                dto(s)
            })
        }
        post("close") {
            call.respond(state.withSession(call) { s ->
                if (s.state == SessionState.OPEN) close(s, portal.now())
                dto(s)
            })
        }
        post("roll-call") {
            val r = call.receive<RollCallRequest>()
            call.respond(state.withSession(call) { s ->
                if (!rollCallAllowed(s)) throw problem(HttpStatusCode.Conflict, "Roll call is closed for this class")
                for (e in r.records) if (e.userId in s.offering.students) mark(s, e.userId, e.status, null)
                if (r.close == true && s.state != SessionState.CLOSED) {
                    // A roll call that closes the class means it was held.
                    s.opensAt = s.opensAt ?: portal.now()
                    close(s, portal.now())
                }
                live(s)
            })
        }
        post("time") {
            val r = call.receive<TimeChangeRequest>()
            call.respond(state.withSession(call) { s ->
                if (s.state != SessionState.SCHEDULED) throw problem(HttpStatusCode.Conflict, "Only a class not yet started can move")
                val (start, end) = runCatching { at(s.date, r.start) to at(s.date, r.end) }
                    .getOrElse { throw problem(HttpStatusCode.BadRequest, "Times are HH:mm", field = "start") }
                if (end <= start) throw problem(HttpStatusCode.BadRequest, "The end must come after the start", field = "end")
                changeTime(s, start, end, r.reason, r.note?.trim()?.ifEmpty { null })
                dto(s)
            })
        }
    }
}

/** The teacher's absence inbox: pending or latest, an admin's "all", approve and reject. */
private fun Route.decisionRoutes(state: PortalState) = route("absence-requests") {
    get {
        val caller = call.teacher()
        val pending = call.request.queryParameters["status"] == AbsenceRequestStatus.PENDING.name
        val all = call.request.queryParameters["all"] == "true" && caller.user.role == Role.ADMIN
        call.respond(state.inClasses {
            val mine = requests.values.filter { all || offerings[it.offeringId]?.teacherId == caller.userId }.map(::current)
            if (pending) mine.filter { it.status == AbsenceRequestStatus.PENDING }.sortedBy { it.sessionStartsAt }
            else mine.sortedByDescending { it.decidedAt ?: it.createdAt }.take(50)
        })
    }
    get("pending-count") {
        val caller = call.teacher()
        call.respond(state.inClasses {
            PendingCount(requests.values.count { it.status == AbsenceRequestStatus.PENDING && offerings[it.offeringId]?.teacherId == caller.userId })
        })
    }
    post("{id}/approve") {
        call.respond(state.decide(call, null))
    }
    post("{id}/reject") {
        val reason = call.receive<RejectAbsenceRequest>().reason.trim()
        if (reason.isEmpty()) throw problem(HttpStatusCode.BadRequest, "Give a reason", ApiCodes.REASON_REQUIRED, "reason")
        call.respond(state.decide(call, reason))
    }
}

/** Approves (no [rejectReason]) or rejects a pending request; an approval excuses the student for that class. */
private fun PortalState.decide(call: ApplicationCall, rejectReason: String?) = run {
    val caller = call.teacher()
    val id = call.longParam("id")
    inClasses {
        val r = requests[id] ?: throw notFound()
        taught(caller, offerings.getValue(r.offeringId))
        when (r.status) {
            AbsenceRequestStatus.PENDING -> {}
            AbsenceRequestStatus.APPROVED -> throw problem(HttpStatusCode.Conflict, "Already approved", ApiCodes.ALREADY_APPROVED)
            else -> throw problem(HttpStatusCode.Conflict, "This request is no longer pending", ApiCodes.NOT_PENDING)
        }
        val decided = r.copy(
            status = if (rejectReason == null) AbsenceRequestStatus.APPROVED else AbsenceRequestStatus.REJECTED,
            decidedAt = portal.now(),
            decidedByName = caller.user.displayName,
            decisionNote = rejectReason,
        )
        requests[id] = decided
        if (rejectReason == null) sessions[r.sessionId]?.let { s -> mark(s, r.studentUserId, AttendanceStatus.EXCUSED, "Absence request approved") }
        current(decided)
    }
}

private fun ApplicationCall.teacher(): Caller = requireRole(Role.TEACHER, Role.ADMIN)

private fun date(text: String?): LocalDate =
    text?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: throw problem(HttpStatusCode.BadRequest, "A date is yyyy-MM-dd")

/** The offering's teacher, or an admin, may act on it. */
private fun taught(caller: Caller, o: SeedOffering) {
    if (o.teacherId != caller.userId && caller.user.role != Role.ADMIN) throw problem(HttpStatusCode.Forbidden, "Not your class")
}

/** Runs [block] on the session named by the path, once the caller is its teacher. */
private fun <T> PortalState.withSession(call: ApplicationCall, block: Classes.(Classes.Session) -> T): T {
    val caller = call.teacher()
    val id = call.longParam("id")
    return inClasses {
        val s = sessions[id] ?: throw notFound("No such session")
        taught(caller, s.offering)
        block(s)
    }
}

private fun PortalState.printedQr(call: ApplicationCall, change: Classes.(Classes.Printed) -> Unit): PrintedQrInfo {
    val caller = call.teacher()
    val id = call.longParam("offeringId")
    return inClasses {
        val o = offerings[id] ?: throw notFound()
        taught(caller, o)
        val p = printedOf(id)
        change(p)
        PrintedQrInfo(o.id, o.courseCode, o.courseTitle, o.groupName, p.enabled, p.version,
            p.token?.takeIf { p.enabled }?.let(::qrPayload), p.updatedAt)
    }
}

private fun Classes.regenerate(p: Classes.Printed) {
    p.version++
    p.token = newToken()
    p.updatedAt = portal.now()
}

/** `period=week&week=<monday>`, `period=month&month=yyyy-MM` or `period=range&from&to`, as ReportPeriodSpec sends them. */
private fun period(call: ApplicationCall): TeachingPeriod {
    val q = call.request.queryParameters
    return when (q["period"]) {
        "week" -> date(q["week"]).let { TeachingPeriod("WEEK", it, it.plus(6, DateTimeUnit.DAY)) }
        "month" -> date(q["month"] + "-01").let { TeachingPeriod("MONTH", it, it.plus(1, DateTimeUnit.MONTH).minus(1, DateTimeUnit.DAY)) }
        "range" -> listOf(date(q["from"]), date(q["to"])).sorted().let { TeachingPeriod("RANGE", it[0], it[1]) }
        else -> throw problem(HttpStatusCode.BadRequest, "Unknown period", field = "period")
    }
}

private fun Classes.teacherIds(): List<Long> = offerings.values.map { it.teacherId }.distinct().sorted()

private fun Classes.outcome(s: Classes.Session): String = when {
    s.state == SessionState.CANCELLED -> "CANCELLED"
    s.held -> "HELD"
    s.endsAt < portal.now() -> "NOT_HELD"
    else -> "UPCOMING"
}

private fun Classes.taughtSessions(teacherId: Long, period: TeachingPeriod): List<TaughtSession> =
    sessions.values.filter { it.offering.teacherId == teacherId && it.date in period.from..period.to }.sortedBy { it.startsAt }.map { s ->
        TaughtSession(
            s.id, s.offering.id, s.offering.courseCode, s.offering.courseTitle, s.offering.groupName, s.offering.room, s.date,
            s.startsAt, s.endsAt, s.extra, outcome(s), s.offering.students.size,
            count(s, AttendanceStatus.PRESENT), count(s, AttendanceStatus.LATE),
        )
    }

/** The seven counts of a report, from each class's outcome and whether it was an extra one. */
private fun counts(classes: List<Pair<String, Boolean>>): TeachingCounts {
    fun n(outcome: String) = classes.count { it.first == outcome }
    return TeachingCounts(n("HELD"), classes.count { (outcome, extra) -> extra && outcome == "HELD" }, n("NOT_HELD"), n("CANCELLED"),
        n("NOT_HELD") + n("CANCELLED"), n("UPCOMING"), classes.size)
}

private fun teachingCounts(list: List<TaughtSession>) = counts(list.map { it.outcome to it.extra })

private fun Classes.sessionCounts(list: List<Classes.Session>) = counts(list.map { outcome(it) to it.extra })
