package edu.branevia.gicitc.app.data.repo

import edu.branevia.gicitc.app.data.api.AdHocSessionRequest
import edu.branevia.gicitc.app.data.api.AttendanceStatus
import edu.branevia.gicitc.app.data.api.ClassNote
import edu.branevia.gicitc.app.data.api.ClassNoteRequest
import edu.branevia.gicitc.app.data.api.ClassNotes
import edu.branevia.gicitc.app.data.api.GicitcApi
import edu.branevia.gicitc.app.data.api.LiveRecord
import edu.branevia.gicitc.app.data.api.LiveSession
import edu.branevia.gicitc.app.data.api.MarkRequest
import edu.branevia.gicitc.app.data.api.RollCallEntry
import edu.branevia.gicitc.app.data.api.RollCallRequest
import edu.branevia.gicitc.app.data.api.SessionDto
import edu.branevia.gicitc.app.data.api.SessionToken
import edu.branevia.gicitc.app.data.api.TimeChangeReason
import edu.branevia.gicitc.app.data.api.TimeChangeRequest
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

/** Teacher-side classes, attendance and class notes. */
class TeacherRepository(private val api: GicitcApi) {

    /**
     * Asks for today's classes with the API's no-argument call instead of passing a date.
     */
    suspend fun todaySessions() = api.sessions()

    /** A given day's classes (`null` = today). */
    suspend fun sessions(date: LocalDate?) = api.sessions(date)

    /**
     * False becomes null, so the request only ever carries close as true or null.
     */
    suspend fun rollCall(sessionId: Long, changes: List<RollCallEntry>, close: Boolean) =
        api.rollCall(sessionId, RollCallRequest(changes, close.takeIf { it }))

    /** Start an ad-hoc class for [offeringId]. */
    suspend fun startAdHoc(offeringId: Long) = api.createSession(AdHocSessionRequest(offeringId))

    /** (Re)open a class for scanning; [minutes] may be left null. */
    suspend fun open(sessionId: Long, minutes: Int? = null) = api.openSession(sessionId, minutes)

    /**
     * Fetches the session's token from the API as is; nothing is cached here.
     */
    suspend fun token(sessionId: Long) = api.sessionToken(sessionId)

    suspend fun live(sessionId: Long) = api.live(sessionId)

    /**
     * The reason is trimmed but, unlike the time-change note and class notes, a blank reason is
     * sent as an empty string, not null.
     */
    suspend fun mark(sessionId: Long, userId: Long, status: AttendanceStatus, reason: String) =
        api.mark(sessionId, userId, MarkRequest(status, reason.trim()))

    /**
     * Minutes are passed on unchanged, with no range check here.
     */
    suspend fun extend(sessionId: Long, minutes: Int) = api.extend(sessionId, minutes)

    suspend fun close(sessionId: Long) = api.close(sessionId)

    /** Move just this session's start/end; a blank note is sent as null. */
    suspend fun changeTime(
        sessionId: Long,
        start: LocalTime,
        end: LocalTime,
        reason: TimeChangeReason?,
        note: String,
    ) = api.changeSessionTime(
        sessionId,
        TimeChangeRequest(ClassKeys.hhmm(start), ClassKeys.hhmm(end), reason, note.trim().ifEmpty { null }),
    )

    /** A class's lesson notes, by the class's offering, date and start. */
    suspend fun notes(session: SessionDto) = api.classNotes(
        session.offeringId,
        ClassKeys.date(session),
        ClassKeys.start(session),
    )

    /** Save the lesson notes; blank parts are sent as null. */
    suspend fun saveNotes(session: SessionDto, points: String, lastSlide: String, nextPoints: String): ClassNote? =
        api.saveClassNote(
            ClassNoteRequest(
                offeringId = session.offeringId,
                date = ClassKeys.date(session),
                start = ClassKeys.start(session),
                points = points.trim().ifEmpty { null },
                lastSlide = lastSlide.trim().ifEmpty { null },
                nextPoints = nextPoints.trim().ifEmpty { null },
            ),
        ).note

    /** Keys of the classes that have notes on [date]. */
    suspend fun notedOn(date: LocalDate): Set<String> =
        api.notedClasses(date, date).toSet()
}
