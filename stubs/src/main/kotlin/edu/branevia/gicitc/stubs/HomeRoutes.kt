// The portal stand-in (GUIDE §3), home area: today's classes and the teaching timetable (both from
// the timetable area's slots), and the live quizzes running for the caller.
package edu.branevia.gicitc.stubs

import edu.branevia.gicitc.app.data.api.LiveQuiz
import edu.branevia.gicitc.app.data.api.TeachingSlot
import edu.branevia.gicitc.app.data.api.TimetableEntryKind
import edu.branevia.gicitc.app.data.api.TodayClass
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import kotlin.time.Duration.Companion.minutes
import kotlinx.datetime.LocalTime
import kotlinx.datetime.atTime
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.toInstant
import kotlinx.serialization.Serializable

/** A quiz a teacher has opened, for the students in [userIds]; it started [startedMinutesAgo] ago. */
@Serializable
private class SeedLiveQuiz(val quiz: LiveQuiz, val userIds: List<Long>, val startedMinutesAgo: Int = 5)

/** The seed under "home". */
@Serializable
private class HomeSeed(val liveQuizzes: List<SeedLiveQuiz> = emptyList())

private fun PortalState.home(): HomeSeed = area("home") { seed("home", HomeSeed.serializer()) ?: HomeSeed() }

/** Check-in opens this long before a class starts and stays open until it ends. */
private val CHECK_IN_EARLY = 15.minutes

fun Route.homeRoutes(state: PortalState) {
    signedIn(state) {
        get("me/today") {
            val user = call.caller.user
            val today = state.today()
            val slots = state.timetable().slotsOf(user)
            val now = state.now()
            val day = state.week(mondayOf(today), slots, mine = true)[today.dayOfWeek.isoDayNumber - 1]
            call.respond(day.entries.filter { it.kind != TimetableEntryKind.CANCELLED }.map { e ->
                val startsAt = today.atTime(LocalTime.parse(e.startTime)).toInstant(PORTAL_ZONE)
                val endsAt = today.atTime(LocalTime.parse(e.endTime)).toInstant(PORTAL_ZONE)
                TodayClass(
                    offeringId = e.offeringId, courseCode = e.courseCode, courseTitle = e.courseTitle, room = e.room,
                    startsAt = startsAt, endsAt = endsAt, checkInOpen = now in (startsAt - CHECK_IN_EARLY)..endsAt,
                    groupName = e.groupName, extra = e.kind == TimetableEntryKind.EXTRA,
                )
            })
        }
        get("me/teaching-timetable") {
            val seed = state.timetable()
            val user = call.caller.user
            val terms = seed.terms.associateBy { it.termId }
            call.respond(seed.slots.filter { it.teacherId == user.id && terms[it.termId]?.current == true }.map {
                TeachingSlot(
                    it.slotId, it.offeringId, it.courseCode, it.courseTitle, it.groupName, terms[it.termId]?.termName.orEmpty(),
                    it.dayOfWeek, it.startTime, it.endTime, it.room,
                )
            })
        }
        get("me/live-quizzes") {
            val userId = call.caller.userId
            call.respond(state.home().liveQuizzes.filter { userId in it.userIds }.map {
                it.quiz.copy(startedAt = state.now() - it.startedMinutesAgo.minutes)
            })
        }
    }
}
