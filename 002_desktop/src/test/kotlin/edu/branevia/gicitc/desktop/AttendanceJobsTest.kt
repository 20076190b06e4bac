/*
 * Drives the student's attendance view models through Koin against the in-process portal stub. It
 * checks both the state each view model settles on and the records the stub holds. Each test
 * starts the app and signs in, builds view models with parametersOf for their arguments, and
 * blocks on their state flows with awaitValue. Effects seen only on the portal are read through
 * portal.state.locked or inClasses. Order matters in two places: the device is removed only after
 * signIn has waited for its registration, and the absence test signs out and in twice so one
 * portal serves the student, then the teacher, then the student again.
 */
package edu.branevia.gicitc.desktop

import edu.branevia.gicitc.app.data.api.AbsenceRequestStatus
import edu.branevia.gicitc.app.data.api.AttendanceStatus
import edu.branevia.gicitc.app.data.api.CheckInReason
import edu.branevia.gicitc.app.data.api.CheckInResult
import edu.branevia.gicitc.app.data.api.SessionState
import edu.branevia.gicitc.app.data.auth.SessionManager
import edu.branevia.gicitc.app.feature.attendance.AbsenceDone
import edu.branevia.gicitc.app.feature.attendance.CheckInArgs
import edu.branevia.gicitc.app.feature.attendance.CheckInUiState
import edu.branevia.gicitc.app.feature.attendance.CheckInViewModel
import edu.branevia.gicitc.app.feature.attendance.CourseAttendanceViewModel
import edu.branevia.gicitc.app.feature.attendance.DeviceViewModel
import edu.branevia.gicitc.app.feature.attendance.MyAbsenceRequestsViewModel
import edu.branevia.gicitc.app.feature.attendance.MyAttendanceViewModel
import edu.branevia.gicitc.app.feature.attendance.NewAbsenceRequestViewModel
import edu.branevia.gicitc.app.feature.teacher.AbsenceDecisionsViewModel
import edu.branevia.gicitc.stubs.PortalState
import edu.branevia.gicitc.stubs.inClasses
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.koin.core.parameter.parametersOf

/** The student's attendance jobs and the absence requests, against the portal stand-in. */
class AttendanceJobsTest : JobTest() {
    /**
     * Builds a fresh view model per call, so each call is exactly one send. It then blocks until
     * the state is a Result, and the filter skips any loading state before it.
     */
    private fun checkIn(token: String?, code: String?): CheckInResult {
        val vm = koin.get<CheckInViewModel> { parametersOf(CheckInArgs(token, code)) }
        return (awaitValue(vm.state) { it is CheckInUiState.Result } as CheckInUiState.Result).result
    }

    /** Takes the student's device off the portal, which signIn saw the app register. */
    private fun unregisterDevice() {
        // The devices map is keyed by user id, the same key signIn waits on, so removing key 1
        // undoes the registration made at sign-in.
        portal.state.locked { devices.remove(1) }
    }

    @Test
    fun `check in by QR token, then by code, with the refusals`() {
        startApp()
        signIn(STUDENT, STUDENT_PASSWORD)
        // first throws if the stub has no OPEN session, which fails the test here rather than
        // later.
        val open = portal.state.inClasses { sessions.values.first { it.state == SessionState.OPEN } }
        // The app registers the device on sign-in; unregistered, the check-in offers "This is my device".
        unregisterDevice()
        // The token for that session is what the scanned QR would carry.
        val token = portal.state.inClasses { token(open).token }
        // No device yet: "This is my device" registers it and sends again.
        val vm = koin.get<CheckInViewModel> { parametersOf(CheckInArgs(token, null)) }
        // The view model sends as soon as it is built. Awaiting the first Result catches the
        // NO_DEVICE refusal before registerDevice is called.
        assertEquals(CheckInReason.NO_DEVICE, (awaitValue(vm.state) { it is CheckInUiState.Result } as CheckInUiState.Result).result.reason)
        vm.registerDevice {}
        // Waiting for any Result would return at once, because the NO_DEVICE Result is still the
        // current value. So the test waits for an accepted one.
        val done = awaitValue(vm.state) { (it as? CheckInUiState.Result)?.result?.accepted == true } as CheckInUiState.Result
        assertEquals(open.id, done.result.sessionId)
        // A token check-in and a typed-code check-in for one session count as the same attendance,
        // so the code is refused.
        assertEquals(CheckInReason.ALREADY_CHECKED_IN, checkIn(null, open.code).reason)
        assertEquals(CheckInReason.INVALID_CODE, checkIn(null, "000000").reason)
        // An ad-hoc class of another course, by its typed code.
        val extra = portal.state.inClasses { adHoc(offerings.getValue(12), 15) }
        assertTrue(checkIn(null, extra.code).accepted)
        // After closing, the same code still finds the session, but the refusal becomes
        // SESSION_CLOSED.
        portal.state.inClasses { close(extra, portal.now()) }
        assertEquals(CheckInReason.SESSION_CLOSED, checkIn(null, extra.code).reason)
        // The check-in accepted before the close left a PRESENT record that survives it.
        assertEquals(AttendanceStatus.PRESENT, portal.state.inClasses { record(extra, 1)?.status })
    }

    @Test
    fun `my attendance per course, and one course's sessions`() {
        startApp()
        signIn(STUDENT, STUDENT_PASSWORD)
        // The state can carry null or empty data while loading, so the test waits for a non-empty
        // list.
        val summaries = awaitValue(koin.get<MyAttendanceViewModel>().state) { !it.data.isNullOrEmpty() }.data!!
        assertEquals(listOf("I3-NET", "I3-DB", "I4-AI"), summaries.map { it.courseCode })
        assertTrue(summaries.all { it.totalSessions > 0 })
        val detail = awaitValue(koin.get<CourseAttendanceViewModel> { parametersOf(11L) }.state) { it.data != null }.data!!
        // zipWithNext with a strict greater-than means the records come newest first and no two
        // share a start. A single record gives no pairs, and all is then true.
        assertEquals(detail.summary.totalSessions, detail.records.size)
        assertTrue(detail.records.zipWithNext().all { (a, b) -> a.startsAt > b.startsAt })
    }

    @Test
    fun `register this device, then ask to change when another one is registered`() {
        startApp()
        signIn(STUDENT, STUDENT_PASSWORD)
        // The app registers the device on sign-in; it is taken off again to register it by hand.
        unregisterDevice()
        val vm = koin.get<DeviceViewModel>()
        // The wait skips the loading state. status!! fails if loading ends without a status.
        assertFalse(awaitValue(vm.state) { !it.loading }.status!!.registered)
        vm.register()
        val mine = awaitValue(vm.state) { it.status?.registered == true }
        // After register, the portal's device id is the one this app reports as its own.
        assertEquals(mine.thisDeviceId, mine.status!!.deviceId)
        // This replaces the entry under the same user key, as if another phone had registered.
        // load then re-reads the status so the state can show it.
        portal.state.locked { devices[1] = PortalState.Device("old-phone", "ANDROID", "Pixel 6", now()) }
        vm.load()
        awaitValue(vm.state) { it.status?.deviceId == "old-phone" }
        // The padded reason is stored trimmed, as the assertion after the wait checks.
        vm.requestChange("  I replaced my phone ")
        assertTrue(awaitValue(vm.state) { it.status?.changeRequestStatus == "PENDING" }.sent)
        assertEquals("I replaced my phone", portal.state.locked { deviceChanges.single().request.reason })
        // Asking again while that one waits is refused, and the status reload after it keeps the error.
        vm.requestChange("Still replaced")
        eventually { vm.state.value.let { !it.sending && !it.loading && it.error != null } }
    }

    @Test
    fun `request, withdraw, then the teacher approves and rejects, and the student sees it`() {
        startApp()
        signIn(STUDENT, STUDENT_PASSWORD)
        val new = koin.get<NewAbsenceRequestViewModel>()
        // Takes the first session the student may still request an absence for.
        val session = awaitValue(new.state) { it.sessions != null }.sessions!!.sessions.first { it.requestable }
        new.toggle(session)
        new.setReason("   ")
        // A blank reason leaves canSend false straight away, with no wait for the portal.
        assertFalse(new.state.value.canSend)
        new.setReason("Sick")
        new.send()
        // One toggled session gives exactly one request, so single holds.
        val sent = awaitValue(new.state) { it.sent != null }.sent!!.single()
        val mine = koin.get<MyAbsenceRequestsViewModel>()
        // Withdrawing needs the request to be in the loaded list first.
        awaitValue(mine.state) { list -> list.data.orEmpty().any { it.id == sent.id } }
        mine.withdraw(sent)
        assertEquals(AbsenceDone.WITHDRAWN, awaitValue(mine.notice) { it != null }!!.done)
        // Withdrawing removes the request from the portal; it does not keep it with a new status.
        assertFalse(portal.state.inClasses { sent.id in requests })

        // signOut suspends, so it runs under runBlocking before the next sign-in.
        runBlocking { koin.get<SessionManager>().signOut() }
        signIn(TEACHER, TEACHER_PASSWORD)
        val decisions = koin.get<AbsenceDecisionsViewModel>()
        // The destructuring needs at least two entries, and the wait makes it exactly two.
        val (first, second) = awaitValue(decisions.state) { it.data.orEmpty().size == 2 }.data!!
        decisions.approve(first)
        assertEquals(AbsenceDone.APPROVED, awaitValue(decisions.notice) { it != null }!!.done)
        // Clearing the notice here means the next wait for a non-null notice sees the rejection,
        // not the approval left over.
        decisions.noticeShown()
        decisions.reject(second, " ")
        // A blank note is refused before anything is sent, so the request stays PENDING.
        assertEquals(AbsenceRequestStatus.PENDING, portal.state.inClasses { requests.getValue(second.id).status })
        decisions.reject(second, "No proof")
        assertEquals(AbsenceDone.REJECTED, awaitValue(decisions.notice) { it != null }!!.done)

        runBlocking { koin.get<SessionManager>().signOut() }
        signIn(STUDENT, STUDENT_PASSWORD)
        // The wait skips a list still refreshing from before the sign-in. single fails if the
        // student sees more than one request.
        val decided = awaitValue(koin.get<MyAbsenceRequestsViewModel>().state) { it.data != null && !it.refreshing }.data!!.single()
        assertEquals(AbsenceRequestStatus.APPROVED to AttendanceStatus.EXCUSED, decided.status to decided.attendanceStatus)
        assertEquals("No proof", portal.state.inClasses { requests.getValue(second.id).decisionNote })
    }
}
