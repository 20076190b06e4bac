// The portal stand-in (GUIDE §3), timetable area: the group list, a group's or my own week (both
// with ETag), and the holiday calendar. Dates are relative to the week the stand-in runs in, so the
// seed always shows a running term, a holiday next week and an exam period later on.
package edu.branevia.gicitc.stubs

import edu.branevia.gicitc.app.data.api.GroupMembership
import edu.branevia.gicitc.app.data.api.GroupWeek
import edu.branevia.gicitc.app.data.api.Holiday
import edu.branevia.gicitc.app.data.api.HolidayType
import edu.branevia.gicitc.app.data.api.Role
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
import kotlinx.datetime.TimeZone
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.todayIn
import kotlinx.serialization.Serializable

/** The portal's own time zone: "today" and class times are local to it. */
internal val PORTAL_ZONE = TimeZone.of("Asia/Phnom_Penh")

@Serializable
internal class SeedTerm(val termId: Long, val termName: String, val current: Boolean = false)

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

/** A weekly class; [teacherId] teaches it, the students of its group attend it. */
@Serializable
internal class SeedSlot(
    val slotId: Long,
    val offeringId: Long,
    val courseCode: String,
    val courseTitle: String,
    val termId: Long,
    val groupName: String,
    val teacherId: Long,
    val teachers: List<String> = emptyList(),
    val dayOfWeek: Int,
    val startTime: String,
    val endTime: String,
    val room: String? = null,
)

/** A one-off change in the week [weekOffset] weeks from the current one: an extra class or a cancellation. */
@Serializable
internal class SeedChange(
    val offeringId: Long,
    val weekOffset: Int,
    val dayOfWeek: Int,
    val kind: TimetableEntryKind,
    val startTime: String? = null,
    val endTime: String? = null,
    val room: String? = null,
)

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

/** The seed under "timetable". The current term started [termWeeksBefore] weeks before this week. */
@Serializable
internal class TimetableSeed(
    val termWeeksBefore: Int = 10,
    val termWeeks: Int = 16,
    val terms: List<SeedTerm> = emptyList(),
    val groups: List<SeedGroup> = emptyList(),
    val slots: List<SeedSlot> = emptyList(),
    val changes: List<SeedChange> = emptyList(),
    val holidays: List<SeedHoliday> = emptyList(),
)

internal fun PortalState.timetable(): TimetableSeed =
    area("timetable") { seed("timetable", TimetableSeed.serializer()) ?: TimetableSeed() }

internal fun mondayOf(date: LocalDate): LocalDate = date.minus(date.dayOfWeek.isoDayNumber - 1, DateTimeUnit.DAY)

internal fun PortalState.today(): LocalDate = clock.todayIn(PORTAL_ZONE)

private fun PortalState.thisMonday(): LocalDate = mondayOf(today())

/** Every holiday date the seed yields. */
internal fun PortalState.holidayDates(): List<Holiday> = timetable().holidays.flatMap { h ->
    val first = thisMonday().plus(h.weekOffset * 7 + h.dayOfWeek - 1, DateTimeUnit.DAY)
    (0 until h.days).map { Holiday(first.plus(it, DateTimeUnit.DAY), h.title, h.titleKm, h.type) }
}.sortedBy { it.date }

/** The groups [user] studies in. */
internal fun TimetableSeed.groupsOf(user: UserDto): List<SeedGroup> = groups.filter { user.id in it.students }

/** The slots [user] attends or teaches. */
internal fun TimetableSeed.slotsOf(user: UserDto): List<SeedSlot> {
    val mine = groupsOf(user).map { it.termId to it.groupName }.toSet()
    return slots.filter { it.teacherId == user.id || (it.termId to it.groupName) in mine }
}

/** The week of [monday] for [slots]: regular classes, the week's changes, and holidays in place of classes. */
internal fun PortalState.week(monday: LocalDate, slots: List<SeedSlot>, mine: Boolean): List<TimetableDay> {
    val seed = timetable()
    val offset = (monday.toEpochDays() - thisMonday().toEpochDays()).toInt() / 7
    val holidays = holidayDates().associateBy { it.date }
    val byOffering = slots.groupBy { it.offeringId }
    return (1..7).map { dow ->
        val date = monday.plus(dow - 1, DateTimeUnit.DAY)
        val holiday = holidays[date]
        val changes = seed.changes.filter { it.weekOffset == offset && it.dayOfWeek == dow && it.offeringId in byOffering }
        val entries = if (holiday != null) emptyList() else slots.filter { it.dayOfWeek == dow }.map { slot ->
            val cancelled = changes.any { it.offeringId == slot.offeringId && it.kind == TimetableEntryKind.CANCELLED }
            slot.entry(if (cancelled) TimetableEntryKind.CANCELLED else TimetableEntryKind.REGULAR, mine)
        } + changes.filter { it.kind == TimetableEntryKind.EXTRA }.map { change ->
            val slot = byOffering.getValue(change.offeringId).first()
            slot.entry(TimetableEntryKind.EXTRA, mine, change.startTime, change.endTime, change.room)
        }
        TimetableDay(date, dow, entries.sortedBy { it.startTime }, holiday?.asDayHoliday)
    }
}

private fun SeedSlot.entry(kind: TimetableEntryKind, mine: Boolean, start: String? = null, end: String? = null, at: String? = null) =
    TimetableEntry(
        offeringId, courseCode, courseTitle, teachers, start ?: startTime, end ?: endTime, at ?: room, kind,
        mine = mine, groupName = groupName,
    )

private fun ApplicationCall.monday(): LocalDate =
    request.queryParameters["week"]?.let { runCatching { mondayOf(LocalDate.parse(it)) }.getOrNull() }
        ?: throw problem(HttpStatusCode.BadRequest, "week must be a date (YYYY-MM-DD)", field = "week")

private fun PortalState.groupWeek(term: SeedTerm?, group: SeedGroup?, monday: LocalDate, days: List<TimetableDay>, included: List<String>): GroupWeek {
    val seed = timetable()
    val current = term?.current != false
    val start = thisMonday().minus(seed.termWeeksBefore * 7, DateTimeUnit.DAY)
    val end = start.plus(seed.termWeeks * 7 - 1, DateTimeUnit.DAY)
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
        val from = call.request.queryParameters["from"]?.let(LocalDate::parse) ?: throw problem(HttpStatusCode.BadRequest, "from is required", field = "from")
        val to = call.request.queryParameters["to"]?.let(LocalDate::parse) ?: throw problem(HttpStatusCode.BadRequest, "to is required", field = "to")
        call.respond(state.holidayDates().filter { it.date in from..to })
    }
    signedIn(state) {
        get("me/timetable/groups") {
            val seed = state.timetable()
            val user = call.caller.user
            val studying = seed.groupsOf(user).map { it.termId to it.groupName }.toSet()
            val teaching = seed.slots.filter { it.teacherId == user.id }.map { it.termId to it.groupName }.toSet()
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
            val slots = seed.slotsOf(user)
            val term = seed.terms.firstOrNull { it.current }
            val groups = if (user.role == Role.STUDENT) seed.groupsOf(user).map { it.groupName } else slots.map { it.groupName }.distinct()
            call.respondWithETag(state.groupWeek(term, null, monday, state.week(monday, slots, mine = true), groups))
        }
        get("timetable") {
            val seed = state.timetable()
            val q = call.request.queryParameters
            val group = seed.groups.firstOrNull {
                it.termId == q["termId"]?.toLongOrNull() && it.yearLevel == q["yearLevel"]?.toIntOrNull() && it.groupName == q["group"]
            } ?: throw notFound("No such group")
            val monday = call.monday()
            val mine = seed.slotsOf(call.caller.user).map { it.slotId }.toSet()
            val slots = seed.slots.filter { it.termId == group.termId && it.groupName == group.groupName }
            val days = state.week(monday, slots, mine = false).map { day ->
                day.copy(entries = day.entries.map { e -> e.copy(mine = slots.any { it.slotId in mine && it.offeringId == e.offeringId }) })
            }
            call.respondWithETag(state.groupWeek(seed.terms.firstOrNull { it.termId == group.termId }, group, monday, days, listOf(group.groupName)))
        }
    }
}
