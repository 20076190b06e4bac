// The portal stand-in, results area: result terms (the timetable's), a term's results
// and scores, computed from the seeded score lines and credits and the classes area's attendance
// records (seeded counts for earlier terms): weighted course grades, the credit-weighted average,
// ranks in the group, and the reason a student is not ranked.
package edu.branevia.gicitc.stubs

import edu.branevia.gicitc.app.data.api.CourseResult
import edu.branevia.gicitc.app.data.api.MyResults
import edu.branevia.gicitc.app.data.api.MyScores
import edu.branevia.gicitc.app.data.api.OverallRankStatus
import edu.branevia.gicitc.app.data.api.ScoreLine
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import kotlinx.serialization.Serializable

@Serializable
private class ResultGroup(val termId: Long, val yearLevel: Int, val groupName: String, val students: List<Long>)

/** A course of a term; one of the classes area's offerings takes its code, title and group from there. */
@Serializable
private class ResultCourse(
    val termId: Long,
    val offeringId: Long,
    val credits: Int,
    val courseCode: String = "",
    val courseTitle: String = "",
    val groupName: String = "",
)

@Serializable
private class SeedScoreLine(val userId: Long, val line: ScoreLine)

@Serializable
private class SeedAttendanceCount(val userId: Long, val offeringId: Long, val present: Int = 0, val late: Int = 0, val absent: Int = 0, val excused: Int = 0) {
    val total: Int get() = present + late + absent + excused
}

/** The seed under "results"; ranks are shown only for the terms in [rankingsShown]; [attendance] counts earlier terms. */
@Serializable
private class ResultsSeed(
    val rankingsShown: List<Long> = emptyList(),
    val groups: List<ResultGroup> = emptyList(),
    val courses: List<ResultCourse> = emptyList(),
    val scores: List<SeedScoreLine> = emptyList(),
    val attendance: List<SeedAttendanceCount> = emptyList(),
) {
    /** A line's own percentage: the given one, else score over maximum. */
    fun percent(line: ScoreLine): Double? = line.percent ?: line.maxScore?.takeIf { it > 0 }?.let { line.score / it * 100 }

    /** A student's grade in a course: the lines' percentages weighted by weight (else maximum); null with no line. */
    fun grade(userId: Long, offeringId: Long): Double? {
        val lines = scores.filter { it.userId == userId && it.line.offeringId == offeringId }.mapNotNull { s ->
            percent(s.line)?.let { it to (s.line.weight ?: s.line.maxScore ?: 1.0) }
        }
        val weight = lines.sumOf { it.second }
        return if (lines.isEmpty() || weight <= 0) null else lines.sumOf { it.first * it.second } / weight
    }

    /** The credit-weighted average of a student's graded courses in a term. */
    fun average(userId: Long, termId: Long): Double? {
        val graded = courses.filter { it.termId == termId }.mapNotNull { c -> grade(userId, c.offeringId)?.let { it to c.credits } }
        val credits = graded.sumOf { it.second }
        return if (credits == 0) null else graded.sumOf { it.first * it.second } / credits
    }

}

/** Held classes and those attended (present, late or excused), as the attendance summary counts them. */
private fun PortalState.attendance(userId: Long, offeringId: Long): Pair<Int, Int> = inClasses {
    offerings[offeringId]?.let { o -> summary(o, userId).let { it.totalSessions to it.present + it.late + it.excused } }
} ?: results().attendance.filter { it.userId == userId && it.offeringId == offeringId }
    .let { c -> c.sumOf { it.total } to c.sumOf { it.present + it.late + it.excused } }

private fun rate(counts: List<Pair<Int, Int>>): Double? =
    counts.sumOf { it.first }.takeIf { it > 0 }?.let { held -> counts.sumOf { it.second }.toDouble() / held }

private fun PortalState.results(): ResultsSeed = area("results") { seed("results", ResultsSeed.serializer()) ?: ResultsSeed() }

/** Rank of [value] among [all] (1 = highest; ties share a rank), and how many were ranked. */
private fun rankOf(value: Double, all: List<Double>): Pair<Int, Int> = (all.count { it > value } + 1) to all.size

/** An attendance rate (percent) below this puts the student at risk in a course of an earlier term. */
private const val AT_RISK_BELOW = 80.0

private fun ApplicationCall.termId(): Long? = request.queryParameters["termId"]?.toLongOrNull()

private fun PortalState.myResults(userId: Long, termId: Long?): MyResults {
    val seed = results()
    val term = timetable().terms.firstOrNull { if (termId == null) it.current else it.termId == termId } ?: return MyResults()
    val classes = inClasses { offerings }
    val exchange = { id: Long -> inClasses { students[id]?.exchange == true } || locked { accounts[id]?.user?.exchange == true } }
    val group = seed.groups.firstOrNull { it.termId == term.termId && userId in it.students }
    val courses = seed.courses.filter { c ->
        val offering = classes[c.offeringId]
        c.termId == term.termId && (offering?.let { userId in it.students } ?: (c.groupName == group?.groupName) || seed.grade(userId, c.offeringId) != null)
    }
    val attendance = courses.associate { it.offeringId to attendance(userId, it.offeringId) }
    val results = courses.map { c ->
        val offering = classes[c.offeringId]
        val grade = seed.grade(userId, c.offeringId)
        val classmates = offering?.students ?: seed.groups.firstOrNull { it.termId == c.termId && it.groupName == c.groupName }?.students.orEmpty()
        val rank = grade?.let { g -> rankOf(g, classmates.filterNot(exchange).mapNotNull { seed.grade(it, c.offeringId) }) }
        val rate = rate(listOfNotNull(attendance[c.offeringId]))
        val items = seed.scores.filter { it.line.offeringId == c.offeringId }
        CourseResult(
            c.offeringId, offering?.courseCode ?: c.courseCode, offering?.courseTitle ?: c.courseTitle, offering?.groupName ?: c.groupName,
            c.credits, grade, weighted = true,
            gradedItems = items.count { it.userId == userId },
            totalItems = items.mapNotNull { it.line.itemId }.distinct().size,
            attendanceRate = rate, atRisk = rate != null && rate * 100 < (offering?.minimumRate ?: AT_RISK_BELOW),
            rank = rank?.first, rankedCount = rank?.second,
        )
    }
    val average = seed.average(userId, term.termId)
    val status = when {
        exchange(userId) -> OverallRankStatus.EXCHANGE_STUDENT
        group == null -> OverallRankStatus.NO_GROUP
        average == null -> OverallRankStatus.NO_AVERAGE
        else -> OverallRankStatus.RANKED
    }
    val overall = if (status == OverallRankStatus.RANKED && group != null && average != null) {
        rankOf(average, group.students.filterNot(exchange).mapNotNull { seed.average(it, term.termId) })
    } else null
    return MyResults(
        termId = term.termId, termName = term.termName, courses = results, averagePercent = average,
        gradedCredits = results.filter { it.graded }.sumOf { it.credits }, totalCredits = results.sumOf { it.credits },
        rankingsShown = term.termId in seed.rankingsShown,
        overallRank = overall?.first, overallRankedCount = overall?.second, overallRankStatus = status,
        rankGroup = group?.groupName, rankYearLevel = group?.yearLevel,
        attendanceRate = rate(attendance.values.toList()),
    )
}

fun Route.resultsRoutes(state: PortalState) {
    signedIn(state) {
        get("me/results/terms") { call.respond(state.timetable().terms) }
        get("me/results") { call.respond(state.myResults(call.caller.userId, call.termId())) }
        get("me/scores") {
            val seed = state.results()
            val userId = call.caller.userId
            val results = state.myResults(userId, call.termId())
            val courses = results.courses.associateBy { it.offeringId }
            call.respond(
                MyScores(
                    termId = results.termId, termName = results.termName, averagePercent = results.averagePercent,
                    scores = seed.scores.filter { it.userId == userId && it.line.offeringId in courses }.map { s ->
                        val c = courses.getValue(s.line.offeringId)
                        s.line.copy(courseCode = c.courseCode, courseTitle = c.courseTitle, percent = seed.percent(s.line))
                    }.sortedWith(compareBy({ it.courseCode }, { it.date })),
                    attendanceRate = results.attendanceRate,
                ),
            )
        }
    }
}
