// The portal stand-in, home area: today's classes with their check-in state (the classes
// area's sessions and records), the teaching timetable (its weekly classes), and the live quizzes
// running for the caller.
package edu.branevia.gicitc.stubs

import edu.branevia.gicitc.app.data.api.LiveQuiz
import edu.branevia.gicitc.app.data.api.SessionState
import edu.branevia.gicitc.app.data.api.TeachingSlot
import edu.branevia.gicitc.app.data.api.TodayClass
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import kotlin.time.Duration.Companion.minutes
import kotlinx.serialization.Serializable

/** A quiz a teacher has opened, for the students in [userIds]; it started [startedMinutesAgo] ago. */
@Serializable
private class SeedLiveQuiz(val quiz: LiveQuiz, val userIds: List<Long>, val startedMinutesAgo: Int = 5)

/** The seed under "home". */
@Serializable
private class HomeSeed(val liveQuizzes: List<SeedLiveQuiz> = emptyList())

private fun PortalState.home(): HomeSeed = area("home") { seed("home", HomeSeed.serializer()) ?: HomeSeed() }

fun Route.homeRoutes(state: PortalState) {
    signedIn(state) {
        get("me/today") {
            val user = call.caller.user
            call.respond(state.inClasses {
                val today = portal.today()
                sessions.values
                    .filter { it.date == today && it.state != SessionState.CANCELLED }
                    .filter { user.id in it.offering.students || it.offering.teacherId == user.id }
                    .sortedBy { it.startsAt }
                    .map { s ->
                        TodayClass(
                            sessionId = s.id, offeringId = s.offering.id, courseCode = s.offering.courseCode,
                            courseTitle = s.offering.courseTitle, room = s.offering.room, startsAt = s.startsAt, endsAt = s.endsAt,
                            checkInOpen = s.state == SessionState.OPEN, myStatus = record(s, user.id)?.status,
                            groupName = s.offering.groupName, extra = s.extra,
                        )
                    }
            })
        }
        get("me/teaching-timetable") {
            val userId = call.caller.userId
            val term = state.timetable().terms.firstOrNull { it.current }?.termName.orEmpty()
            call.respond(state.weeklyClasses().filter { it.offering.teacherId == userId }.map {
                TeachingSlot(
                    it.slotId, it.offering.id, it.offering.courseCode, it.offering.courseTitle, it.offering.groupName.orEmpty(), term,
                    it.dayOfWeek, it.startTime, it.endTime, it.offering.room,
                )
            }.sortedWith(compareBy({ it.dayOfWeek }, { it.startTime })))
        }
        get("me/live-quizzes") {
            val userId = call.caller.userId
            call.respond(state.home().liveQuizzes.filter { userId in it.userIds }.map {
                it.quiz.copy(startedAt = state.now() - it.startedMinutesAgo.minutes)
            })
        }
    }
}
