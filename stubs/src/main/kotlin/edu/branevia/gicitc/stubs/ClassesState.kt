// The portal stand-in, attendance and teacher areas: the offerings with their class
// sessions, attendance records, check-in tokens and codes, absence requests, class notes, printed
// QRs and labs to mark. The student's and the teacher's routes read and change this one state.
package edu.branevia.gicitc.stubs

import edu.branevia.gicitc.app.core.AppEnvironment
import edu.branevia.gicitc.app.data.api.AbsenceRequest
import edu.branevia.gicitc.app.data.api.AbsenceRequestStatus
import edu.branevia.gicitc.app.data.api.AttendanceRecord
import edu.branevia.gicitc.app.data.api.AttendanceStatus
import edu.branevia.gicitc.app.data.api.AttendanceSummary
import edu.branevia.gicitc.app.data.api.CheckInMethod
import edu.branevia.gicitc.app.data.api.ClassNote
import edu.branevia.gicitc.app.data.api.LabToMark
import edu.branevia.gicitc.app.data.api.LiveRecord
import edu.branevia.gicitc.app.data.api.LiveSession
import edu.branevia.gicitc.app.data.api.SessionDto
import edu.branevia.gicitc.app.data.api.SessionState
import edu.branevia.gicitc.app.data.api.SessionToken
import edu.branevia.gicitc.app.data.api.TimeChangeReason
import edu.branevia.gicitc.app.data.api.TimetableEntryKind
import java.security.SecureRandom
import java.util.Base64
import kotlin.math.round
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atTime
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import kotlinx.datetime.todayIn
import kotlinx.serialization.Serializable

@Serializable
class SeedStudent(
    val id: Long,
    val name: String,
    val nameKm: String? = null,
    val studentId: String? = null,
    val exchange: Boolean = false,
    val homeInstitution: String? = null,
)

/** Weekly times of an offering; [days] are ISO day numbers (Monday 1 .. Sunday 7). */
@Serializable
class SeedClassSlot(val days: List<Int>, val start: String, val end: String)

@Serializable
class SeedOffering(
    val id: Long,
    val courseCode: String,
    val courseTitle: String,
    val groupName: String? = null,
    val room: String? = null,
    val teacherId: Long,
    val students: List<Long>,
    val minimumRate: Double = 80.0,
    val slots: List<SeedClassSlot>,
)

@Serializable
class ClassesSeed(
    val termName: String,
    val weeksBack: Int = 4,
    val weeksAhead: Int = 4,
    val students: List<SeedStudent>,
    val offerings: List<SeedOffering>,
    /** Today's session of this offering starts open for three hours, so a check-in can be tried at once. */
    val openToday: Long? = null,
    val labs: List<LabToMark> = emptyList(),
    val changes: List<SeedChange> = emptyList(),
)

/** A one-off change in the week [weekOffset] weeks from the current one: an extra class or a cancellation. */
@Serializable
class SeedChange(
    val offeringId: Long,
    val weekOffset: Int,
    val dayOfWeek: Int,
    val kind: TimetableEntryKind,
    val startTime: String? = null,
    val endTime: String? = null,
)

/** The portal's time zone: dates, "HH:mm" times and class keys are local to it. */
val CAMPUS_ZONE: TimeZone = TimeZone.of("Asia/Phnom_Penh")

/** Today in the portal's time zone, as every area counts it. */
fun PortalState.today(): LocalDate = clock.todayIn(CAMPUS_ZONE)

/** A QR token is shown this long, and stays good for [TOKEN_GRACE] more, for a scan in flight. */
const val ROTATE_SECONDS = 20
private val TOKEN_GRACE = 15.seconds

/** A check-in this long after the later of the start and the opening counts as late. */
private val LATE_AFTER = 10.minutes

/** Absence requests reach this far back and ahead of today. */
const val ABSENCE_DAYS_BACK = 7
const val ABSENCE_DAYS_AHEAD = 14

class Classes(val seed: ClassesSeed, val portal: PortalState) {
    class Session(val id: Long, val offering: SeedOffering, var startsAt: Instant, var endsAt: Instant, val extra: Boolean = false) {
        var state = SessionState.SCHEDULED
        var opensAt: Instant? = null
        var closesAt: Instant? = null
        var code: String? = null
        var token: String? = null
        var tokenExpiresAt: Instant? = null
        var plannedStartsAt: Instant? = null
        var plannedEndsAt: Instant? = null
        var timeChangeReason: TimeChangeReason? = null
        var timeChangeNote: String? = null
        val date: LocalDate get() = startsAt.toLocalDateTime(CAMPUS_ZONE).date
        /** Opened at some point: the class was held. */
        val held: Boolean get() = opensAt != null && state != SessionState.CANCELLED
    }

    class Record(
        var status: AttendanceStatus,
        var checkedInAt: Instant? = null,
        var method: CheckInMethod? = null,
        var corrected: Boolean = false,
        var note: String? = null,
    )

    class Printed(var enabled: Boolean = false, var version: Int = 0, var token: String? = null, var updatedAt: Instant? = null)

    private val random = SecureRandom()
    val offerings = seed.offerings.associateBy { it.id }
    val students = seed.students.associateBy { it.id }
    val sessions = LinkedHashMap<Long, Session>()
    /** By (session id, user id). */
    val records = HashMap<Pair<Long, Long>, Record>()
    /** Every token handed out, to its session and the end of its use, so an old token is told apart from a wrong one. */
    val tokens = HashMap<String, Pair<Long, Instant>>()
    val requests = LinkedHashMap<Long, AbsenceRequest>()
    /** By class key, "{offeringId}|{yyyy-MM-dd}|{HH:mm}" as the app's ClassKeys builds it. */
    val notes = HashMap<String, ClassNote>()
    val printed = HashMap<Long, Printed>()
    val termFrom: LocalDate
    val termTo: LocalDate

    init {
        val now = portal.now()
        val today = portal.today()
        termFrom = today.minus(seed.weeksBack * 7, DateTimeUnit.DAY)
        termTo = today.plus(seed.weeksAhead * 7, DateTimeUnit.DAY)
        var day = termFrom
        var n = 0L
        // Extra classes take run-time ids, so the weekly ones keep theirs.
        fun add(o: SeedOffering, start: String, end: String, extra: Boolean, cancelled: Boolean) {
            val s = Session(if (extra) portal.newId() else o.id * 10_000 + n++, o, at(day, start), at(day, end), extra)
            sessions[s.id] = s
            when {
                cancelled || day < today && n % 17 == 0L -> s.state = SessionState.CANCELLED
                // Now and then a past class was never opened: not held.
                day < today && n % 11 == 0L -> {}
                day < today -> seedHeld(s)
                day == today && o.id == seed.openToday -> open(s, now, 180)
            }
        }
        while (day <= termTo) {
            val changes = seed.changes.filter { mondayOf(today).plus(it.weekOffset * 7 + it.dayOfWeek - 1, DateTimeUnit.DAY) == day }
            for (o in seed.offerings) for (slot in o.slots) if (day.dayOfWeek.isoDayNumber in slot.days) {
                add(o, slot.start, slot.end, extra = false, cancelled = changes.any { it.offeringId == o.id && it.kind == TimetableEntryKind.CANCELLED })
            }
            for (c in changes) if (c.kind == TimetableEntryKind.EXTRA) add(offerings.getValue(c.offeringId), c.startTime!!, c.endTime!!, true, false)
            day = day.plus(1, DateTimeUnit.DAY)
        }
        seedRequests(today)
    }

    /** A past class that was held, with a plausible record for each student. */
    private fun seedHeld(s: Session) {
        s.state = SessionState.CLOSED
        s.opensAt = s.startsAt
        s.closesAt = s.startsAt + 15.minutes
        for (userId in s.offering.students) {
            val status = when (((s.id * 31 + userId * 17) % 25).toInt()) {
                in 0..19 -> AttendanceStatus.PRESENT
                20, 21 -> AttendanceStatus.LATE
                22, 23 -> AttendanceStatus.ABSENT
                else -> AttendanceStatus.EXCUSED
            }
            val at = when (status) {
                AttendanceStatus.PRESENT -> s.startsAt + 3.minutes
                AttendanceStatus.LATE -> s.startsAt + 20.minutes
                else -> null
            }
            records[s.id to userId] = Record(status, at, at?.let { CheckInMethod.QR })
        }
    }

    /** Two pending requests on coming classes, for the teacher to decide. */
    private fun seedRequests(today: LocalDate) {
        val coming = sessions.values.filter { it.date > today && it.state == SessionState.SCHEDULED }
        seed.students.filter { s -> coming.any { s.id in it.offering.students } }.take(2).forEachIndexed { i, student ->
            val session = coming.filter { student.id in it.offering.students }[i]
            val r = newRequest(session, student.id, if (i == 0) "Medical appointment" else "Family event", portal.now())
            requests[r.id] = r
        }
    }

    // ---- time -------------------------------------------------------------------

    fun at(date: LocalDate, hhmm: String): Instant = date.atTime(LocalTime.parse(hhmm)).toInstant(CAMPUS_ZONE)

    fun hhmm(at: Instant): String = at.toLocalDateTime(CAMPUS_ZONE).time.let {
        "${it.hour.toString().padStart(2, '0')}:${it.minute.toString().padStart(2, '0')}"
    }

    fun classKey(s: Session): String = "${s.offering.id}|${s.date}|${hhmm(s.startsAt)}"

    /**
     * Closes the open sessions whose time has run out: students without a status become absent.
     * Every route calls it first, so the state is current whatever was asked last.
     */
    fun tick() {
        val now = portal.now()
        sessions.values.filter { it.state == SessionState.OPEN && it.closesAt!! <= now }.forEach { close(it, it.closesAt!!) }
    }

    // ---- opening, tokens, closing -------------------------------------------------------------

    fun open(s: Session, now: Instant, minutes: Int?) {
        s.state = SessionState.OPEN
        s.opensAt = s.opensAt ?: now
        s.closesAt = now + (minutes ?: 15).minutes
        s.code = s.code ?: newCode()
        s.token = null
    }

    fun close(s: Session, at: Instant) {
        s.state = SessionState.CLOSED
        s.closesAt = at
        for (userId in s.offering.students) {
            val r = records.getOrPut(s.id to userId) { Record(AttendanceStatus.NONE) }
            if (r.status == AttendanceStatus.NONE) r.status = AttendanceStatus.ABSENT
        }
    }

    /** The session's QR token, rotated once it has been shown [ROTATE_SECONDS]. */
    fun token(s: Session): SessionToken {
        val now = portal.now()
        if (s.token == null || s.tokenExpiresAt!! <= now) {
            s.token = newToken()
            s.tokenExpiresAt = now + ROTATE_SECONDS.seconds
            tokens[s.token!!] = s.id to (s.tokenExpiresAt!! + TOKEN_GRACE)
        }
        return SessionToken(s.token!!, qrPayload(s.token!!), s.code, s.tokenExpiresAt!!, ROTATE_SECONDS, s.closesAt)
    }

    /** What a QR holds: the production site's check-in link, which the app's scanner reads. */
    fun qrPayload(token: String) = "${AppEnvironment.PRODUCTION_URL}/a/$token"

    fun newToken(): String = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(18).also(random::nextBytes))

    private fun newCode(): String {
        while (true) {
            val code = (100_000 + random.nextInt(900_000)).toString()
            if (sessions.values.none { it.code == code }) return code
        }
    }

    // ---- views ----------------------------------------------------------------

    fun record(s: Session, userId: Long): Record? = records[s.id to userId]

    fun count(s: Session, status: AttendanceStatus) = s.offering.students.count { record(s, it)?.status == status }

    fun dto(s: Session): SessionDto = SessionDto(
        id = s.id,
        offeringId = s.offering.id,
        courseCode = s.offering.courseCode,
        courseTitle = s.offering.courseTitle,
        groupName = s.offering.groupName,
        room = s.offering.room,
        startsAt = s.startsAt,
        endsAt = s.endsAt,
        state = s.state,
        opensAt = s.opensAt,
        closesAt = s.closesAt,
        codeEnabled = s.code != null,
        studentCount = s.offering.students.size,
        presentCount = count(s, AttendanceStatus.PRESENT),
        lateCount = count(s, AttendanceStatus.LATE),
        rollCallAllowed = rollCallAllowed(s),
        pendingAbsenceRequests = requests.values.count { it.sessionId == s.id && it.status == AbsenceRequestStatus.PENDING },
        plannedStartsAt = s.plannedStartsAt,
        plannedEndsAt = s.plannedEndsAt,
        timeChangeReason = s.timeChangeReason,
        timeChangeNote = s.timeChangeNote,
    )

    /** Roll call is for classes of the last week up to today, not for cancelled ones. */
    fun rollCallAllowed(s: Session): Boolean {
        val today = portal.today()
        return s.state != SessionState.CANCELLED && s.date <= today && s.date >= today.minus(7, DateTimeUnit.DAY)
    }

    fun live(s: Session): LiveSession = LiveSession(
        dto(s),
        s.offering.students.map { userId ->
            val student = students[userId]
            val r = record(s, userId)
            LiveRecord(
                userId = userId,
                name = student?.name ?: "#$userId",
                studentId = student?.studentId,
                status = r?.status ?: AttendanceStatus.NONE,
                checkedInAt = r?.checkedInAt,
                method = r?.method,
                note = r?.note,
                exchange = student?.exchange == true,
                homeInstitution = student?.homeInstitution,
                nameKm = student?.nameKm,
                absenceRequest = requestOf(s.id, userId)?.status,
            )
        },
    )

    /** Sets a student's status by the teacher's hand; a change of an existing status is a correction. */
    fun mark(s: Session, userId: Long, status: AttendanceStatus, note: String?) {
        val r = records.getOrPut(s.id to userId) { Record(AttendanceStatus.NONE) }
        if (r.status == status) return
        r.corrected = r.status != AttendanceStatus.NONE
        r.status = status
        r.method = CheckInMethod.MANUAL
        r.checkedInAt = if (status == AttendanceStatus.PRESENT || status == AttendanceStatus.LATE) portal.now() else null
        r.note = note?.takeIf { it.isNotBlank() }
    }

    /** The sessions a student's attendance counts: the held ones. */
    private fun heldOf(o: SeedOffering) = sessions.values.filter { it.offering.id == o.id && it.held }

    fun summary(o: SeedOffering, userId: Long): AttendanceSummary {
        val held = heldOf(o)
        val statuses = held.map { record(it, userId)?.status ?: AttendanceStatus.NONE }
        fun n(s: AttendanceStatus) = statuses.count { it == s }
        val attended = n(AttendanceStatus.PRESENT) + n(AttendanceStatus.LATE) + n(AttendanceStatus.EXCUSED)
        val rate = if (held.isEmpty()) 100.0 else round(attended * 1000.0 / held.size) / 10
        return AttendanceSummary(
            offeringId = o.id, courseCode = o.courseCode, courseTitle = o.courseTitle, groupName = o.groupName,
            rate = rate, minimumRate = o.minimumRate, totalSessions = held.size,
            present = n(AttendanceStatus.PRESENT), late = n(AttendanceStatus.LATE),
            absent = n(AttendanceStatus.ABSENT), excused = n(AttendanceStatus.EXCUSED),
            atRisk = held.isNotEmpty() && rate < o.minimumRate,
        )
    }

    fun recordsOf(o: SeedOffering, userId: Long): List<AttendanceRecord> = heldOf(o).sortedByDescending { it.startsAt }.map { s ->
        val r = record(s, userId)
        AttendanceRecord(s.id, s.startsAt, r?.status ?: AttendanceStatus.NONE, r?.checkedInAt, r?.method, r?.corrected == true, r?.note)
    }

    // ---- absence requests ------------------------------------------------------------

    /** The student's live request for a session; a withdrawn one is gone, a rejected one still shows. */
    fun requestOf(sessionId: Long, userId: Long): AbsenceRequest? =
        requests.values.lastOrNull { it.sessionId == sessionId && it.studentUserId == userId }

    fun newRequest(s: Session, userId: Long, reason: String, now: Instant): AbsenceRequest {
        val student = students[userId]
        return AbsenceRequest(
            id = portal.newId(),
            sessionId = s.id,
            offeringId = s.offering.id,
            courseCode = s.offering.courseCode,
            courseTitle = s.offering.courseTitle,
            groupName = s.offering.groupName,
            sessionStartsAt = s.startsAt,
            sessionEndsAt = s.endsAt,
            studentUserId = userId,
            studentName = student?.name ?: "#$userId",
            studentNameKm = student?.nameKm,
            studentId = student?.studentId,
            exchange = student?.exchange == true,
            reason = reason,
            createdAt = now,
        )
    }

    /** A request as it stands now: the session's time and state and the student's status may have moved. */
    fun current(r: AbsenceRequest): AbsenceRequest {
        val s = sessions[r.sessionId] ?: return r
        return r.copy(
            sessionStartsAt = s.startsAt,
            sessionEndsAt = s.endsAt,
            sessionState = s.state,
            sessionCancelled = s.state == SessionState.CANCELLED,
            attendanceStatus = record(s, r.studentUserId)?.status,
        )
    }

    /** Seeds a class's "time changed" fields once; a change back to the planned time restores it. */
    fun changeTime(s: Session, start: Instant, end: Instant, reason: TimeChangeReason?, note: String?) {
        val plannedStart = s.plannedStartsAt ?: s.startsAt
        val plannedEnd = s.plannedEndsAt ?: s.endsAt
        s.startsAt = start
        s.endsAt = end
        if (start == plannedStart && end == plannedEnd) {
            s.plannedStartsAt = null
            s.plannedEndsAt = null
            s.timeChangeReason = null
            s.timeChangeNote = null
        } else {
            s.plannedStartsAt = plannedStart
            s.plannedEndsAt = plannedEnd
            s.timeChangeReason = reason
            s.timeChangeNote = note
        }
    }

    /** Late when checked in [LATE_AFTER] after the later of the planned start and the opening. */
    fun lateAt(s: Session, at: Instant): Boolean = at > maxOf(s.startsAt, s.opensAt ?: s.startsAt) + LATE_AFTER

    /** An ad-hoc class: starts now, lasts 90 minutes, and opens at once. */
    fun adHoc(o: SeedOffering, minutes: Int?): Session {
        val now = portal.now()
        val s = Session(portal.newId(), o, now, now + 1.5.hours, extra = true)
        sessions[s.id] = s
        open(s, now, minutes)
        return s
    }

    fun printedOf(offeringId: Long): Printed = printed.getOrPut(offeringId) { Printed() }
}
