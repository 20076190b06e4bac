// The portal stand-in, timetable area: the group list, a group's or my own week (both
// with ETag), and the holiday calendar. The weekly classes are the offerings of the classes area
// (their class sessions, rooms and teachers); this area adds the terms, groups and holidays. Dates
// are relative to the week the stand-in runs in, so the seed always shows a running term, a holiday
// next week and an exam period later on.
package edu.branevia.gicitc.stubs

import edu.branevia.gicitc.app.data.api.GroupMembership
import edu.branevia.gicitc.app.data.api.GroupWeek
import edu.branevia.gicitc.app.data.api.Holiday
import edu.branevia.gicitc.app.data.api.HolidayType
import edu.branevia.gicitc.app.data.api.ResultTerm
import edu.branevia.gicitc.app.data.api.SessionState
import edu.branevia.gicitc.app.data.api.TimetableDay
import edu.branevia.gicitc.app.data.api.TimetableEntry
import edu.branevia.gicitc.app.data.api.TimetableEntryKind
import edu.branevia.gicitc.app.data.api.TimetableGroup
import edu.branevia.gicitc.app.data.api.UserDto
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.serialization.Serializable

/** A group; the current term's members are the students of its offerings, an earlier term's are [students]. */
@Serializable
internal class SeedGroup(
    val termId: Long,
    val yearLevel: Int,
    val groupName: String,
    val label: String = groupName,
    val parentGroup: String? = null,
    val subgroups: List<String> = emptyList(),
    val students: List<Long> = emptyList(),
)

/** A weekly class of an offering of the classes area, in the current term. */
internal class WeeklyClass(val offering: SeedOffering, val termId: Long, val dayOfWeek: Int, val startTime: String, val endTime: String) {
    val slotId: Long get() = offering.id * 10 + dayOfWeek
}

/** [days] days from [dayOfWeek] of the week [weekOffset] weeks from the current one. */
@Serializable
internal class SeedHoliday(
    val weekOffset: Int,
    val dayOfWeek: Int,
    val days: Int = 1,
    val title: String,
    val titleKm: String? = null,
    val type: HolidayType? = null,
)

/** The seed under "timetable"; the current term runs over the classes area's weeks. */
@Serializable
internal class TimetableSeed(
    /** Also the results area's terms. */
    val terms: List<ResultTerm> = emptyList(),
    val groups: List<SeedGroup> = emptyList(),
    val holidays: List<SeedHoliday> = emptyList(),
)

internal fun PortalState.timetable(): TimetableSeed =
    area("timetable") { seed("timetable", TimetableSeed.serializer()) ?: TimetableSeed() }

internal fun mondayOf(date: LocalDate): LocalDate = date.minus(date.dayOfWeek.isoDayNumber - 1, DateTimeUnit.DAY)

private fun PortalState.thisMonday(): LocalDate = mondayOf(today())

/** Every holiday date the seed yields. */
internal fun PortalState.holidayDates(): List<Holiday> = timetable().holidays.flatMap { h ->
    val first = thisMonday().plus(h.weekOffset * 7 + h.dayOfWeek - 1, DateTimeUnit.DAY)
    (0 until h.days).map { Holiday(first.plus(it, DateTimeUnit.DAY), h.title, h.titleKm, h.type) }
}.sortedBy { it.date }

/** Every weekly class of the current term. */
internal fun PortalState.weeklyClasses(): List<WeeklyClass> {
    val term = timetable().terms.firstOrNull { it.current }?.termId ?: 0
    return inClasses { offerings.values.toList() }.flatMap { o ->
        o.slots.flatMap { slot -> slot.days.map { WeeklyClass(o, term, it, slot.start, slot.end) } }
    }
}

/** The groups [user] studies in: the current term's from the offerings, earlier terms' from the seed. */
internal fun PortalState.groupsOf(user: UserDto): List<SeedGroup> {
    val studying = weeklyClasses().filter { user.id in it.offering.students }.map { it.termId to it.offering.groupName }.toSet()
    return timetable().groups.filter { user.id in it.students || (it.termId to it.groupName) in studying }
}

/** The weekly classes [user] attends or teaches. */
internal fun PortalState.classesOf(user: UserDto): List<WeeklyClass> =
    weeklyClasses().filter { it.offering.teacherId == user.id || user.id in it.offering.students }

/** The week of [monday] for [offeringIds]: their class sessions as they stand, holidays in place of classes. */
internal fun PortalState.week(monday: LocalDate, offeringIds: Set<Long>, mine: Boolean): List<TimetableDay> {
    val holidays = holidayDates().associateBy { it.date }
    val byDay = inClasses {
        sessions.values.filter { it.offering.id in offeringIds && it.date in monday..monday.plus(6, DateTimeUnit.DAY) }.map { s ->
            val o = s.offering
            val kind = when {
                s.state == SessionState.CANCELLED -> TimetableEntryKind.CANCELLED
                s.extra -> TimetableEntryKind.EXTRA
                else -> TimetableEntryKind.REGULAR
            }
            val teachers = listOfNotNull(portal.accounts[o.teacherId]?.user?.displayName)
            s.date to TimetableEntry(o.id, o.courseCode, o.courseTitle, teachers, hhmm(s.startsAt), hhmm(s.endsAt), o.room, kind, s.id, mine, o.groupName)
        }
    }.groupBy({ it.first }, { it.second })
    return (1..7).map { dow ->
        val date = monday.plus(dow - 1, DateTimeUnit.DAY)
        val holiday = holidays[date]
        TimetableDay(date, dow, if (holiday != null) emptyList() else byDay[date].orEmpty().sortedBy { it.startTime }, holiday?.asDayHoliday)
    }
}

private fun ApplicationCall.date(name: String): LocalDate =
    request.queryParameters[name]?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        ?: throw problem(HttpStatusCode.BadRequest, "$name must be a date (YYYY-MM-DD)", field = name)

private fun ApplicationCall.monday(): LocalDate = mondayOf(date("week"))

private fun PortalState.groupWeek(term: ResultTerm?, group: SeedGroup?, monday: LocalDate, days: List<TimetableDay>, included: List<String>): GroupWeek {
    val current = term?.current != false
    val (start, end) = inClasses { termFrom to termTo }
    val sunday = monday.plus(6, DateTimeUnit.DAY)
    return GroupWeek(
        termId = term?.termId ?: 0,
        termName = term?.termName.orEmpty(),
        groupName = group?.groupName.orEmpty(),
        yearLevel = group?.yearLevel ?: 0,
        label = "$monday – $sunday",
        weekStart = monday,
        weekEnd = sunday,
        termStartsOn = start.takeIf { current },
        termEndsOn = end.takeIf { current },
        previousWeek = monday.minus(7, DateTimeUnit.DAY),
        nextWeek = monday.plus(7, DateTimeUnit.DAY),
        days = days,
        parentGroup = group?.parentGroup,
        subgroups = group?.subgroups.orEmpty(),
        includedGroups = included,
    )
}

fun Route.timetableRoutes(state: PortalState) {
    get("holidays") {
        val (from, to) = call.date("from") to call.date("to")
        call.respond(state.holidayDates().filter { it.date in from..to })
    }
    signedIn(state) {
        get("me/timetable/groups") {
            val seed = state.timetable()
            val user = call.caller.user
            val studying = state.groupsOf(user).map { it.termId to it.groupName }.toSet()
            val teaching = state.weeklyClasses().filter { it.offering.teacherId == user.id }.map { it.termId to it.offering.groupName }.toSet()
            val terms = seed.terms.associateBy { it.termId }
            call.respondWithETag(seed.groups.map { g ->
                val key = g.termId to g.groupName
                val mine = when (key) {
                    in teaching -> GroupMembership.TEACHING
                    in studying -> GroupMembership.STUDYING
                    else -> null
                }
                TimetableGroup(g.termId, terms[g.termId]?.termName.orEmpty(), g.yearLevel, g.groupName, g.label, mine, g.parentGroup, g.subgroups)
            })
        }
        get("me/timetable") {
            val seed = state.timetable()
            val user = call.caller.user
            val monday = call.monday()
            val slots = state.classesOf(user)
            val term = seed.terms.firstOrNull { it.current }
            val groups = slots.mapNotNull { it.offering.groupName }.distinct()
            call.respondWithETag(state.groupWeek(term, null, monday, state.week(monday, slots.map { it.offering.id }.toSet(), mine = true), groups))
        }
        get("timetable") {
            val seed = state.timetable()
            val q = call.request.queryParameters
            val group = seed.groups.firstOrNull {
                it.termId == q["termId"]?.toLongOrNull() && it.yearLevel == q["yearLevel"]?.toIntOrNull() && it.groupName == q["group"]
            } ?: throw notFound("No such group")
            val monday = call.monday()
            val mine = state.classesOf(call.caller.user).map { it.offering.id }.toSet()
            val slots = state.weeklyClasses().filter { it.termId == group.termId && it.offering.groupName == group.groupName }
            val days = state.week(monday, slots.map { it.offering.id }.toSet(), mine = false).map { day ->
                day.copy(entries = day.entries.map { e -> e.copy(mine = e.offeringId in mine) })
            }
            call.respondWithETag(state.groupWeek(seed.terms.firstOrNull { it.termId == group.termId }, group, monday, days, listOf(group.groupName)))
        }
    }
}
