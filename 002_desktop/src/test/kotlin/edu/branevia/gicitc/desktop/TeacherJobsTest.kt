/*
 * Drives the teacher's screen models against the portal's seed, where one session is open today.
 * It covers session lists by day, QR display with live check-in, hand marking, roll call, class
 * notes, the printed QR and teaching reports. Portal state is read and changed directly through
 * inClasses, so a case can play a student's check-in and then see it in the app's models. Helpers
 * sign in as the teacher, find the open session, and fetch the sessions model once its first load
 * ends.
 */
package edu.branevia.gicitc.desktop

import edu.branevia.gicitc.app.data.api.AttendanceStatus
import edu.branevia.gicitc.app.data.api.CheckInRequest
import edu.branevia.gicitc.app.data.api.SessionDto
import edu.branevia.gicitc.app.data.api.SessionState
import edu.branevia.gicitc.app.data.auth.SessionManager
import edu.branevia.gicitc.app.data.repo.TeacherRepository
import edu.branevia.gicitc.app.feature.teacher.ClassNotesViewModel
import edu.branevia.gicitc.app.feature.teacher.LiveListViewModel
import edu.branevia.gicitc.app.feature.teacher.PrintedQrViewModel
import edu.branevia.gicitc.app.feature.teacher.QrDisplayViewModel
import edu.branevia.gicitc.app.feature.teacher.RollCallViewModel
import edu.branevia.gicitc.app.feature.teacher.SessionTotalsViewModel
import edu.branevia.gicitc.app.feature.teacher.TeacherSessionsViewModel
import edu.branevia.gicitc.app.feature.teacher.TeachingReportViewModel
import edu.branevia.gicitc.app.feature.teacher.TeachingTeachersViewModel
import edu.branevia.gicitc.app.feature.teacher.UnmarkedLabsViewModel
import edu.branevia.gicitc.stubs.PortalState
import edu.branevia.gicitc.stubs.checkIn
import edu.branevia.gicitc.stubs.inClasses
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalTime
import kotlinx.datetime.plus
import org.junit.jupiter.api.Test
import org.koin.core.parameter.parametersOf

/** The teacher's session jobs against the portal stand-in; the seed opens today's networks class. */
class TeacherJobsTest : JobTest() {
    private fun teacher() {
        startApp()
        signIn(TEACHER, TEACHER_PASSWORD)
    }

    /**
     * Takes the first OPEN session in the portal's map; first throws NoSuchElementException if
     * none is open.
     */
    private fun openSessionId() = portal.state.inClasses { sessions.values.first { it.state == SessionState.OPEN }.id }

    /**
     * Waits out the first load, so callers can read state.value straight away.
     */
    private fun sessionsVm() = koin.get<TeacherSessionsViewModel>().also { vm -> awaitValue(vm.state) { !it.loading } }

    /** Tomorrow's classes, which have not started yet. */
    private fun tomorrow(vm: TeacherSessionsViewModel): List<SessionDto> {
        // The wait needs a non-null date, because date is null only while today is shown
        // (showToday sets it back to null, as checked below).
        vm.moveDay(1)
        return awaitValue(vm.state) { it.date != null && !it.loading && it.sessions != null }.sessions!!
    }

    @Test
    fun `the day's sessions, the next day and back to today`() {
        teacher()
        val vm = sessionsVm()
        // The open class comes first in today's list.
        assertEquals(SessionState.OPEN, vm.state.value.sessions!!.first().state)
        assertTrue(tomorrow(vm).all { it.state == SessionState.SCHEDULED })
        // After moveDay(1), the shown date is vm.today plus one day.
        assertEquals(vm.today.plus(1, DateTimeUnit.DAY), vm.state.value.date)
        vm.showToday()
        assertTrue(awaitValue(vm.state) { it.date == null && !it.loading }.sessions!!.isNotEmpty())
    }

    @Test
    fun `the QR rotates, a check-in shows up live, extend and end`() {
        teacher()
        val id = openSessionId()
        val qr = koin.get<QrDisplayViewModel> { parametersOf(id) }
        // The token flow holds null until the first QR token arrives.
        val token = awaitValue(qr.token) { it != null }!!
        assertNotNull(token.code)
        // closesAt is kept from before the extension, so it can be compared afterward.
        val closes = awaitValue(qr.state) { it.live != null }.live!!.session.closesAt!!
        // A student checks in with the shown QR (the student's device registered first).
        val result = portal.state.inClasses {
            // The same device id goes in the request and as the calling device, matching the
            // registration made just before.
            portal.devices[1] = PortalState.Device("dev-1", "WINDOWS", null, portal.now())
            checkIn(1, CheckInRequest(token.token, null, "dev-1"), "dev-1")
        }
        assertTrue(result.accepted)
        val live = koin.get<LiveListViewModel> { parametersOf(id) }
        // The check-in is read through a separate LiveListViewModel, so the status comes from the
        // portal and not from the QR model's state.
        assertEquals(AttendanceStatus.PRESENT, awaitValue(live.state) { it.live != null }.live!!.records.first { it.userId == 1L }.status)
        qr.extend(10)
        // While live is null, the old closesAt is used as a fallback, so the wait ends only once
        // the closing time has moved later.
        awaitValue(qr.state) { (it.live?.session?.closesAt ?: closes) > closes }
        qr.close()
        assertTrue(awaitValue(qr.state) { it.closed }.closed)
    }

    @Test
    fun `a student marked by hand`() {
        teacher()
        val live = koin.get<LiveListViewModel> { parametersOf(openSessionId()) }
        val record = awaitValue(live.state) { it.live != null }.live!!.records.first { it.userId == 5L }
        // User 5 is marked LATE with a note; the wait is on the status, and the note is checked on
        // the same state.
        live.mark(record, AttendanceStatus.LATE, "Bus was late")
        val marked = awaitValue(live.state) { s -> s.live!!.records.first { it.userId == 5L }.status == AttendanceStatus.LATE }
        assertEquals("Bus was late", marked.live!!.records.first { it.userId == 5L }.note)
    }

    @Test
    fun `roll call saved and closed, then the summary and the term totals`() {
        teacher()
        val id = openSessionId()
        val vm = koin.get<RollCallViewModel> { parametersOf(id) }
        awaitValue(vm.state) { it.draft != null }
        // User 4 is set ABSENT before markUnmarkedPresent. The ABSENT status in the summary below
        // shows that the bulk mark left an already-set status alone.
        vm.setStatus(4, AttendanceStatus.ABSENT)
        vm.markUnmarkedPresent()
        vm.save(close = true)
        // savedCount 5 counts every record saved: the one set ABSENT plus those marked present.
        assertEquals(5, awaitValue(vm.state) { it.closed }.savedCount)
        // The summary is read through TeacherRepository directly, bypassing the view model, to see
        // what the portal kept.
        val summary = runBlocking { koin.get<TeacherRepository>().live(id) }
        assertEquals(SessionState.CLOSED, summary.session.state)
        assertEquals(AttendanceStatus.ABSENT, summary.records.first { it.userId == 4L }.status)
        val totals = awaitValue(koin.get<SessionTotalsViewModel>().state) { it.data != null }.data!!
        assertEquals(listOf(11L, 12L), totals.offerings.map { it.offeringId })
        // The total row's held count must equal the sum over offerings 11 and 12.
        assertEquals(totals.offerings.sumOf { it.counts.held }, totals.total.held)
    }

    @Test
    fun `labs waiting for marking`() {
        teacher()
        val labs = awaitValue(koin.get<UnmarkedLabsViewModel>().state) { it.data != null }.data!!
        // Pairs the two values so one assertion covers both: 3 items waiting, spread over 2 labs.
        assertEquals(3 to 2, labs.totalWaiting to labs.labs.size)
    }

    @Test
    fun `an ad-hoc class starts open`() {
        teacher()
        val started = CompletableDeferred<Long>()
        // startAdHoc hands the new session id to its callback. The CompletableDeferred carries
        // that id to this thread, with a wait of at most 10 s.
        sessionsVm().startAdHoc(12) { started.complete(it) }
        val id = runBlocking { withTimeout(10_000) { started.await() } }
        // The ad-hoc session is stored OPEN with its extra flag set.
        assertEquals(SessionState.OPEN to true, portal.state.inClasses { sessions.getValue(id).let { it.state to it.extra } })
    }

    @Test
    fun `a session's time changed and restored`() {
        teacher()
        val vm = sessionsVm()
        val session = tomorrow(vm).first()
        // Moves the first of tomorrow's sessions to 9:00–11:00 with a note. The callback is empty
        // because the state is watched instead.
        vm.changeTime(session, LocalTime(9, 0), LocalTime(11, 0), null, "Room taken") {}
        val moved = awaitValue(vm.state) { s -> s.sessions?.firstOrNull { it.id == session.id }?.timeChanged == true }
        assertEquals("Room taken", moved.sessions!!.first { it.id == session.id }.timeChangeNote)
        // 8:00–10:00 with an empty note must bring timeChanged back to false, so these are the
        // times the session had before the move.
        vm.changeTime(session, LocalTime(8, 0), LocalTime(10, 0), null, "") {}
        awaitValue(vm.state) { s -> s.sessions?.firstOrNull { it.id == session.id }?.timeChanged == false }
    }

    @Test
    fun `class notes written today show on the next class`() {
        teacher()
        val vm = sessionsVm()
        val today = vm.state.value.sessions!!.first { it.offeringId == 11L }
        val notes = koin.get<ClassNotesViewModel> { parametersOf(today) }
        awaitValue(notes.state) { !it.loading }
        val kept = CompletableDeferred<Boolean>()
        notes.save("Subnets", "slide 14", "VLANs", then = { kept.complete(it) })
        // The kept flag from notes.save is passed on to notesSaved, so the sessions list learns of
        // the save. The wait is bounded at 10 s.
        vm.notesSaved(today, runBlocking { withTimeout(10_000) { kept.await() } })
        assertEquals("slide 14", notes.state.value.notes?.note?.lastSlide, "reopening shows what was kept")
        val next = tomorrow(vm).first { it.offeringId == 11L }
        // The next class of offering 11 shows today's notes as previous, with lastSlide and
        // nextPoints carried over.
        val previous = awaitValue(koin.get<ClassNotesViewModel> { parametersOf(next) }.state) { !it.loading }.notes!!.previous!!
        assertEquals("slide 14" to "VLANs", previous.lastSlide to previous.nextPoints)
    }

    @Test
    fun `the printed QR turned on, regenerated and turned off`() {
        teacher()
        val vm = koin.get<PrintedQrViewModel> { parametersOf(11L) }
        awaitValue(vm.state) { it.info != null }
        vm.setEnabled(true)
        val first = awaitValue(vm.state) { it.info!!.enabled && !it.busy }.info!!
        vm.regenerate()
        // Regenerating raises version to 2 and must change the payload. busy being false means the
        // request has finished.
        val second = awaitValue(vm.state) { it.info!!.version == 2 && !it.busy }.info!!
        assertTrue(first.qrPayload != second.qrPayload)
        vm.setEnabled(false)
        // Turning the printed QR off clears its payload.
        assertNull(awaitValue(vm.state) { !it.info!!.enabled }.info!!.qrPayload)
    }

    @Test
    fun `the own teaching report over periods, then an admin's teachers and one teacher's report`() {
        teacher()
        // With the parameter 0L, the returned report is for teacher 2, the signed-in teacher.
        val own = koin.get<TeachingReportViewModel> { parametersOf(0L) }
        val week = awaitValue(own.state) { it.data != null && !it.refreshing }.data!!
        // Days in the period are to minus from in epoch days, plus one; for example, from day 100
        // to day 106 gives 7.
        assertEquals(2L to 7, week.teacherId to week.period.let { it.to.toEpochDays() - it.from.toEpochDays() + 1 }.toInt())
        own.show(own.period.value.previous())
        // The wait matches the period start to the model's new period, so data still held from the
        // first period is not mistaken for the earlier one.
        val before = awaitValue(own.state) { s -> s.data?.period?.from == own.period.value.from && !s.refreshing }.data!!
        assertTrue(before.counts.held > 0 && before.sessions.all { it.date < week.period.from })

        // Signs the teacher out through SessionManager in the same app run, before the admin signs
        // in.
        runBlocking { koin.get<SessionManager>().signOut() }
        signIn(ADMIN, ADMIN_PASSWORD)
        val teachers = awaitValue(koin.get<TeachingTeachersViewModel>().state) { it.data != null }.data!!
        assertEquals(listOf(2L, 3L), teachers.teachers.map { it.userId })
        assertEquals(teachers.teachers.sumOf { it.counts.total }, teachers.total.total)
        // Requested as the admin: the report's teachers list holds 2 and 3, the same ids as the
        // admin's teachers list.
        val report = awaitValue(koin.get<TeachingReportViewModel> { parametersOf(2L) }.state) { it.data?.teacherId == 2L }.data!!
        assertEquals(listOf(2L, 3L), report.teachers.map { it.id })
    }
}
