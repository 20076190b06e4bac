/*
 * Pins the rules for check-in token parsing, the retrying check-in service, absence request
 * selection, roll-call drafts and report periods, with one nested class each. Each nested class
 * builds its own fixtures. The service tests drive CheckInService through a scripted list of
 * answers instead of a network. The report period tests use fixed calendar days, so week starts,
 * month ends and range steps can be checked exactly.
 */
package edu.branevia.gicitc.app

import edu.branevia.gicitc.app.core.AppEnvironment
import edu.branevia.gicitc.app.core.CheckInPayload
import edu.branevia.gicitc.app.core.Platform
import edu.branevia.gicitc.app.core.ReportPeriodKind
import edu.branevia.gicitc.app.core.ReportPeriodSpec
import edu.branevia.gicitc.app.data.api.ApiException
import edu.branevia.gicitc.app.data.api.AttendanceStatus
import edu.branevia.gicitc.app.data.api.CheckInReason
import edu.branevia.gicitc.app.data.api.CheckInRequest
import edu.branevia.gicitc.app.data.api.CheckInResult
import edu.branevia.gicitc.app.data.api.LiveRecord
import edu.branevia.gicitc.app.data.api.RequestableSession
import edu.branevia.gicitc.app.data.repo.CheckInOutcome
import edu.branevia.gicitc.app.data.repo.CheckInService
import edu.branevia.gicitc.app.feature.attendance.NewAbsenceState
import edu.branevia.gicitc.app.feature.attendance.toggleSession
import edu.branevia.gicitc.app.feature.teacher.RollCallDraft
import edu.branevia.gicitc.app.feature.teacher.matchesStudent
import edu.branevia.gicitc.app.feature.teacher.studentSubtitle
import edu.branevia.gicitc.app.data.api.RollCallEntry
import edu.branevia.gicitc.app.platform.GeoLocation
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Instant
import kotlinx.coroutines.test.runTest
import kotlinx.datetime.LocalDate
import org.junit.jupiter.api.Nested
import org.junit.jupiter.api.Test

/** The rules the attendance, absence and roll-call jobs rest on, grouped per class. */
class AttendanceRulesTest {
    @Nested
    inner class CheckInPayloadRules {
        /**
         * The first argument is the base URL a scanned link is checked against.
         */
        private val env = AppEnvironment("http://127.0.0.1:8080", "1.4.0", Platform.WINDOWS, "")

        @Test
        fun `the token is the last segment under the environment's or the production base`() {
            // Surrounding spaces, the query and the fragment are all dropped, leaving only the
            // last path segment as the token.
            assertEquals("abc-1", CheckInPayload.parseToken(" http://127.0.0.1:8080/a/abc-1?x=1#f ", env))
            // Per the test name, this link uses the production base. Scheme and host match
            // regardless of case, a trailing slash is ignored, and extra segments before the token
            // do not matter.
            assertEquals("Tok_2", CheckInPayload.parseToken("HTTPS://CAMPUS-APP.EXAMPLE/a/x/Tok_2/", env))
        }

        @Test
        fun `another host, an empty or a strange token gives nothing`() {
            // A host matching neither base yields null.
            assertNull(CheckInPayload.parseToken("https://checkin.example/a/abc", env))
            // Unlike the trailing slash above, no segment follows the prefix here at all, so there
            // is no token.
            assertNull(CheckInPayload.parseToken("http://127.0.0.1:8080/a/", env))
            // An encoded space gives a token with a character parseToken does not accept, so the
            // result is null.
            assertNull(CheckInPayload.parseToken("http://127.0.0.1:8080/a/ab%20c", env))
        }
    }

    @Nested
    inner class CheckInServiceRules {
        /**
         * The only success answer the fakes give; Done must carry this exact result back.
         */
        private val accepted = CheckInResult(accepted = true)
        /**
         * An ApiException without a status code, which the service treats as a network failure and
         * retries, as the first test shows.
         */
        private val network = ApiException(null)

        /**
         * Each scripted answer is used once, in order. After they run out, every further call
         * throws the network failure, so passing no answers makes every attempt fail. The paired
         * list records every request sent.
         */
        private fun service(vararg answers: () -> CheckInResult): Pair<CheckInService, MutableList<CheckInRequest>> {
            val sent = mutableListOf<CheckInRequest>()
            val queue = answers.toMutableList()
            // The first lambda is the send call and the second supplies the device id.
            return CheckInService({ r -> sent += r; (queue.removeFirstOrNull() ?: { throw network })() }, { "device-1" }) to sent
        }

        @Test
        fun `network failures are retried with the same request until an answer comes`() = runTest {
            val (service, sent) = service({ throw network }, { throw network }, { accepted })
            val attempts = mutableListOf<Int>()
            assertEquals(CheckInOutcome.Done(accepted), service.checkIn("t", null, onAttempt = { attempts += it }))
            // onAttempt is called once per try and counts from 1, so two failures and a success
            // give 1, 2, 3.
            assertEquals(listOf(1, 2, 3), attempts)
            // One distinct request shows that retries resend an equal request instead of building
            // a new one.
            assertEquals(1, sent.distinct().size)
        }

        @Test
        fun `the retry window ends in NetworkFailed`() = runTest {
            // With no answers, every try fails until the retry window closes. runTest's virtual
            // time lets that window pass without real waiting. Here a code is sent instead of a
            // token.
            assertEquals(CheckInOutcome.NetworkFailed, service().first.checkIn(null, "123456"))
        }

        @Test
        fun `a refusal is final, location asks for one only when none was sent`() = runTest {
            val locationRequired = CheckInResult(accepted = false, reason = CheckInReason.LOCATION_REQUIRED)
            // With no location sent, the LOCATION_REQUIRED refusal becomes its own outcome, so the
            // caller can ask for one.
            assertEquals(CheckInOutcome.LocationRequired, service({ locationRequired }).first.checkIn("t", null))
            val fix = GeoLocation(11.57, 104.9, 10.0)
            // Once a fix was sent, the same refusal is final and comes back inside Done.
            assertEquals(CheckInOutcome.Done(locationRequired), service({ locationRequired }).first.checkIn("t", null, fix))
            // A status code makes this a refusal. A retry would hit the empty script and end in
            // NetworkFailed, so getting Failed shows no retry happened.
            assertTrue(service({ throw ApiException(403) }).first.checkIn("t", null) is CheckInOutcome.Failed)
            // Sending neither a token nor a code breaks a precondition and throws, rather than
            // returning an outcome.
            assertTrue(runCatching { service().first.checkIn(null, null) }.exceptionOrNull() is IllegalArgumentException)
        }
    }

    @Nested
    inner class NewAbsenceStateRules {
        /**
         * Times do not matter for these rules; only the id and requestable are used.
         */
        private fun session(id: Long, requestable: Boolean = true) =
            RequestableSession(id, startsAt = Instant.fromEpochSeconds(0), endsAt = Instant.fromEpochSeconds(0), requestable = requestable)

        @Test
        fun `send needs a session and a reason, and not while sending`() {
            // A reason of only spaces counts as missing.
            assertFalse(NewAbsenceState(selected = setOf(1), reason = "  ").canSend)
            assertFalse(NewAbsenceState(reason = "Sick").canSend)
            // While sending is true, a second send is blocked.
            assertFalse(NewAbsenceState(selected = setOf(1), reason = "Sick", sending = true).canSend)
            assertTrue(NewAbsenceState(selected = setOf(1), reason = "Sick").canSend)
        }

        @Test
        fun `thirty selected is full, a full selection still lets one go and takes no more`() {
            // Thirty ids, the size at which the selection counts as full.
            val thirty = (1L..30L).toSet()
            assertTrue(NewAbsenceState(selected = thirty).full)
            assertFalse(NewAbsenceState(selected = thirty - 1).full)
            // Adding to a full selection returns it unchanged.
            assertEquals(thirty, thirty.toggleSession(session(31)))
            // Removing still works on a full selection; being full limits only additions.
            assertEquals(thirty - 5, thirty.toggleSession(session(5)))
            // A session that is not requestable is never added, even to an empty set.
            assertEquals(emptySet(), emptySet<Long>().toggleSession(session(2, requestable = false)))
        }
    }

    @Nested
    inner class RollCallRules {
        /**
         * The server says PRESENT for this student, who also has a Khmer name; the second student
         * starts at NONE with no Khmer name.
         */
        private val a = LiveRecord(1, "Sok Dara", "e1", AttendanceStatus.PRESENT, nameKm = "សុខ ដារា")
        private val b = LiveRecord(2, "Mao Rithy", "e2", AttendanceStatus.NONE)
        /**
         * The draft holds the server roster plus a map of local changes made on top of it.
         */
        private val draft = RollCallDraft(listOf(a, b))

        @Test
        fun `an edit equal to the server's status or NONE is no edit`() {
            // set returns a new draft, so chained calls build up edits. Both edits here differ
            // from the server, so they count.
            val edited = draft.set(1, AttendanceStatus.ABSENT).set(2, AttendanceStatus.LATE)
            assertEquals(2, edited.changedCount)
            // Setting a student back to the server's status removes the change, and NONE never
            // counts as a change.
            assertEquals(0, edited.set(1, AttendanceStatus.PRESENT).set(2, AttendanceStatus.NONE).changedCount)
            // An id not on the roster leaves the draft equal to the original.
            assertEquals(draft, draft.set(99, AttendanceStatus.ABSENT))
        }

        @Test
        fun `unmarked become present, entries keep roster order and a rebase drops what the server now says`() {
            // Only students still at NONE become present; the ABSENT edit for student 1 stays.
            val filled = draft.set(1, AttendanceStatus.ABSENT).markUnmarkedPresent()
            // Entries follow roster order, not the order in which the edits were made.
            assertEquals(listOf(RollCallEntry(1, AttendanceStatus.ABSENT), RollCallEntry(2, AttendanceStatus.PRESENT)), filled.entries())
            assertEquals(1, filled.counts()[AttendanceStatus.ABSENT])
            // The new roster now says ABSENT for student 1, which matches the local edit, so that
            // change is dropped. Student 2 is no longer on the roster, so its change is dropped as
            // well.
            val rebased = filled.rebase(listOf(a.copy(status = AttendanceStatus.ABSENT)))
            assertEquals(emptyMap(), rebased.changes)
        }

        @Test
        fun `students match by name, Khmer name or id, and the subtitle shows what differs`() {
            // The query is trimmed and matched without regard to case.
            assertTrue(matchesStudent(a, " dara "))
            // Part of the Khmer name matches too.
            assertTrue(matchesStudent(a, "ដារា"))
            // The id also matches without regard to case.
            assertTrue(matchesStudent(b, "E2"))
            // A fragment of another student's name does not match.
            assertFalse(matchesStudent(b, "dara"))
            // A Khmer name that differs from the Latin name is shown, followed by the id in
            // parentheses.
            assertEquals("សុខ ដារា (e1)", studentSubtitle(a.name, a.nameKm, a.studentId))
            // A Khmer name equal to the Latin name once trimmed adds nothing, so only the id
            // remains.
            assertEquals("e2", studentSubtitle(b.name, "Mao Rithy ", "e2"))
            // With no Khmer name and a blank id, there is no subtitle at all.
            assertNull(studentSubtitle("x", null, " "))
        }
    }

    @Nested
    inner class ReportPeriodSpecRules {
        /**
         * A Thursday in a leap-year February, serving both the week tests and the month tests.
         */
        private val thursday = LocalDate(2028, 2, 24)

        @Test
        fun `a week runs Monday to Sunday and steps by seven days`() {
            val week = ReportPeriodSpec.week(thursday)
            // The week runs from the Monday three days before to the Sunday three days after.
            assertEquals(LocalDate(2028, 2, 21) to LocalDate(2028, 2, 27), week.from to week.to)
            // next moves the start exactly seven days forward, to the following Monday.
            assertEquals(LocalDate(2028, 2, 28), week.next().from)
            // The query gives the kind and the week's Monday in ISO form.
            assertEquals(mapOf("period" to "week", "week" to "2028-02-21"), week.queryParameters())
        }

        @Test
        fun `a month ends on its real last day and steps by months`() {
            val february = ReportPeriodSpec.month(thursday)
            // A leap-year February ends on the 29th, not on a fixed 28th.
            assertEquals(LocalDate(2028, 2, 29), february.to)
            // previous steps back a whole month, to one ending on January's last day.
            assertEquals(LocalDate(2028, 1, 31), february.previous().to)
            // A month query carries the year and month only.
            assertEquals(mapOf("period" to "month", "month" to "2028-02"), february.queryParameters())
        }

        @Test
        fun `a range is ordered, keeps its length, and a kind change anchors on today inside it`() {
            // Ends given in reverse are swapped, so from is always the earlier day.
            val range = ReportPeriodSpec.range(LocalDate(2028, 3, 14), LocalDate(2028, 3, 10))
            // The length counts both ends: the 10th through the 14th is five days.
            assertEquals(5, range.lengthDays)
            // previous shifts back by the length and keeps five days, giving the 5th to the 9th.
            assertEquals(LocalDate(2028, 3, 5) to LocalDate(2028, 3, 9), range.previous().let { it.from to it.to })
            // Today lies inside the range, so the week is built around today.
            assertEquals(ReportPeriodSpec.week(LocalDate(2028, 3, 12)), range.withKind(ReportPeriodKind.WEEK, LocalDate(2028, 3, 12)))
            // Today falls in an earlier month, outside the range, so the month is anchored on the
            // range's start instead.
            assertEquals(ReportPeriodSpec.month(range.from), range.withKind(ReportPeriodKind.MONTH, thursday))
            // Asking for the range's own kind returns it unchanged.
            assertEquals(range, range.withKind(ReportPeriodKind.RANGE, thursday))
        }
    }
}
