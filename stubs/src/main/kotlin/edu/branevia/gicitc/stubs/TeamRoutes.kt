// The portal stand-in, teams area: a student's team sets, change and profile requests,
// team pages with their edit rights and deadlines, projects and progress checks; the teacher's
// sets, board (create, move, swap, representatives, decisions, settings) and team settings.
package edu.branevia.gicitc.stubs

import edu.branevia.gicitc.app.data.api.AboutRequest
import edu.branevia.gicitc.app.data.api.ApiCodes
import edu.branevia.gicitc.app.data.api.ChangeTeamRequest
import edu.branevia.gicitc.app.data.api.CheckStatus
import edu.branevia.gicitc.app.data.api.CreateTeamsRequest
import edu.branevia.gicitc.app.data.api.InstantIsoSerializer
import edu.branevia.gicitc.app.data.api.LogoRequest
import edu.branevia.gicitc.app.data.api.MemberEditsRequest
import edu.branevia.gicitc.app.data.api.MemberProjectRequest
import edu.branevia.gicitc.app.data.api.MoveStudentRequest
import edu.branevia.gicitc.app.data.api.MyTeamSet
import edu.branevia.gicitc.app.data.api.PageImage
import edu.branevia.gicitc.app.data.api.PageLab
import edu.branevia.gicitc.app.data.api.PageMember
import edu.branevia.gicitc.app.data.api.PageProject
import edu.branevia.gicitc.app.data.api.ProfileRequestRequest
import edu.branevia.gicitc.app.data.api.ProgressCheck
import edu.branevia.gicitc.app.data.api.ProgressSettings
import edu.branevia.gicitc.app.data.api.ProgressSettingsRequest
import edu.branevia.gicitc.app.data.api.ProgressStatus
import edu.branevia.gicitc.app.data.api.ProgressSummary
import edu.branevia.gicitc.app.data.api.ProjectRequest
import edu.branevia.gicitc.app.data.api.PublicPagesRequest
import edu.branevia.gicitc.app.data.api.Role
import edu.branevia.gicitc.app.data.api.SetRepresentativeRequest
import edu.branevia.gicitc.app.data.api.SwapStudentsRequest
import edu.branevia.gicitc.app.data.api.Team
import edu.branevia.gicitc.app.data.api.TeamAccess
import edu.branevia.gicitc.app.data.api.TeamBoard
import edu.branevia.gicitc.app.data.api.TeamDecisionRequest
import edu.branevia.gicitc.app.data.api.TeamMember
import edu.branevia.gicitc.app.data.api.TeamPage
import edu.branevia.gicitc.app.data.api.TeamProfileRequest
import edu.branevia.gicitc.app.data.api.TeamRequest
import edu.branevia.gicitc.app.data.api.TeamRequestStatus
import edu.branevia.gicitc.app.data.api.TeamSetSummary
import edu.branevia.gicitc.app.data.api.TeamSettingsRequest
import edu.branevia.gicitc.app.data.api.TeamSplit
import edu.branevia.gicitc.app.data.api.UpdateTeamsRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.toInstant
import kotlinx.serialization.Serializable

@Serializable
private class ProjectRow(
    val id: Long,
    var title: String,
    var description: String = "",
    var repoUrl: String = "",
    var demoUrl: String = "",
    var publicPage: Boolean = false,
    var editedBy: String? = null,
    @Serializable(with = InstantIsoSerializer::class) var updatedAt: Instant? = null,
    val checks: MutableList<ProgressCheck> = mutableListOf(),
)

@Serializable
private class TeamRow(
    val id: Long,
    var name: String,
    val colour: Int = 0,
    var logoUrl: String? = null,
    val members: MutableList<Long> = mutableListOf(),
    var representative: Long? = null,
    var publicPage: Boolean = false,
    var about: String? = null,
    var aboutEditedBy: String? = null,
    @Serializable(with = InstantIsoSerializer::class) var aboutUpdatedAt: Instant? = null,
    val projects: MutableList<ProjectRow> = mutableListOf(),
    val images: MutableList<PageImage> = mutableListOf(),
)

/** Lab deadlines shown on the team pages of a set; days from the stand-in's start. */
@Serializable
private class LabRow(val labId: Long, val title: String, val dueInDays: Int)

@Serializable
private class SetRow(
    val setId: Long,
    val offeringId: Long,
    var title: String,
    var published: Boolean = false,
    var requestsOpen: Boolean = false,
    var publicPages: Boolean = false,
    /** Days from the stand-in's start; null means members may always edit. */
    val membersEditInDays: Int? = null,
    @Serializable(with = InstantIsoSerializer::class) var membersEditUntil: Instant? = null,
    var progressWeekday: Int? = null,
    var progressAutoRelease: Boolean = false,
    @Serializable(with = InstantIsoSerializer::class) var createdAt: Instant? = null,
    val teams: MutableList<TeamRow> = mutableListOf(),
    val requests: MutableList<TeamRequest> = mutableListOf(),
    val profileRequests: MutableList<TeamProfileRequest> = mutableListOf(),
    val labs: List<LabRow> = emptyList(),
)

@Serializable
private class TeamsSeed(val sets: MutableList<SetRow> = mutableListOf())

/** The sets of teams; the people and offerings are the classes area's, all of the current term. */
private class TeamsState(val sets: MutableList<SetRow>, val classes: Classes) {
    val termName get() = classes.seed.termName
    fun name(userId: Long) = classes.students[userId]?.name ?: "User $userId"
    fun offering(id: Long?) = classes.offerings[id]
    fun teamOf(set: SetRow, userId: Long) = set.teams.firstOrNull { userId in it.members }
    fun findTeam(teamId: Long?): Pair<SetRow, TeamRow>? =
        sets.firstNotNullOfOrNull { s -> s.teams.firstOrNull { it.id == teamId }?.let { s to it } }
}

private fun PortalState.teams(): TeamsState = area("teams") {
    TeamsState((seed("teams", TeamsSeed.serializer()) ?: TeamsSeed()).sets, classes()).also { s ->
        s.sets.forEach { set ->
            set.createdAt = set.createdAt ?: now()
            set.membersEditUntil = set.membersEditInDays?.let { now() + it.days }
        }
    }
}

private fun conflict(detail: String, code: String) = problem(HttpStatusCode.Conflict, detail, code)

private fun invalid(detail: String, field: String) = problem(HttpStatusCode.UnprocessableEntity, detail, field = field)

/** Teacher of the offering, or an admin. */
private fun ApplicationCall.teaches(s: TeamsState, offeringId: Long?): SeedOffering {
    val o = s.offering(offeringId) ?: throw notFound("No such class")
    if (o.teacherId != caller.userId && caller.user.role != Role.ADMIN) throw problem(HttpStatusCode.Forbidden, "You do not teach this class")
    return o
}

/** The set [s] of offering [o] on the board route, for its teacher. */
private fun ApplicationCall.boardSet(s: TeamsState): SetRow {
    val o = teaches(s, longParam("o"))
    return s.sets.firstOrNull { it.setId == longParam("s") && it.offeringId == o.id } ?: throw notFound("No such team set")
}

// ---- views -----------------------------------------------------------------------------------

private fun TeamsState.member(set: SetRow, team: TeamRow?, userId: Long, me: Long) = TeamMember(
    userId = userId,
    name = name(userId),
    studentId = classes.students[userId]?.studentId,
    representative = team != null && team.representative == userId,
    requestedChange = set.requests.any { it.studentUserId == userId && it.status == TeamRequestStatus.PENDING },
    me = userId == me,
)

private fun TeamsState.teamOut(set: SetRow, t: TeamRow, me: Long) =
    Team(t.id, t.name, t.colour, t.members.size, t.members.sortedBy { name(it) }.map { member(set, t, it, me) }, t.logoUrl)

private fun TeamsState.board(set: SetRow): TeamBoard {
    val o = offering(set.offeringId)!!
    val assigned = set.teams.flatMap { it.members }.toSet()
    return TeamBoard(
        setId = set.setId, offeringId = o.id, courseCode = o.courseCode, courseTitle = o.courseTitle,
        groupName = o.groupName, termName = termName, title = set.title, published = set.published,
        requestsOpen = set.requestsOpen, studentCount = o.students.size,
        teams = set.teams.map { teamOut(set, it, 0) },
        unassigned = o.students.filter { it !in assigned }.sortedBy { name(it) }.map { member(set, null, it, 0) },
        requests = set.requests.filter { it.status == TeamRequestStatus.PENDING },
        profileRequests = set.profileRequests.filter { it.status == TeamRequestStatus.PENDING },
        membersEditUntil = set.membersEditUntil, progressWeekday = set.progressWeekday, progressAutoRelease = set.progressAutoRelease,
    )
}

private fun TeamsState.summary(set: SetRow): TeamSetSummary {
    val o = offering(set.offeringId)!!
    return TeamSetSummary(
        set.setId, set.title, set.published, set.requestsOpen, set.teams.size,
        set.teams.sumOf { it.members.size }, o.students.size,
        set.requests.count { it.status == TeamRequestStatus.PENDING }, set.createdAt,
    )
}

private fun TeamsState.mySet(set: SetRow, me: Long): MyTeamSet {
    val o = offering(set.offeringId)!!
    return MyTeamSet(
        setId = set.setId, offeringId = o.id, courseCode = o.courseCode, courseTitle = o.courseTitle,
        groupName = o.groupName, termName = termName, title = set.title, requestsOpen = set.requestsOpen,
        myTeamId = teamOf(set, me)?.id, teams = set.teams.map { teamOut(set, it, me) },
        myRequest = set.requests.lastOrNull { it.studentUserId == me },
    )
}

/** What the caller may see and do on a team's page; null when the page is not theirs to see. */
private fun PortalState.access(s: TeamsState, set: SetRow, team: TeamRow, caller: Caller): TeamAccess? {
    val o = s.offering(set.offeringId)!!
    return when {
        o.teacherId == caller.userId || caller.user.role == Role.ADMIN -> TeamAccess.TEACHER
        !set.published -> null
        caller.userId in team.members -> TeamAccess.MEMBER
        caller.userId in o.students -> TeamAccess.CLASSMATE
        team.publicPage && set.publicPages -> TeamAccess.PUBLIC
        else -> null
    }
}

private fun PortalState.membersMayEdit(set: SetRow) = set.membersEditUntil?.let { now() <= it } ?: true

/** A check that was queued a moment ago has run by now: the stand-in's checker reads the project. */
private fun PortalState.run(set: SetRow, p: ProjectRow) {
    p.checks.replaceAll { c ->
        if (c.status != CheckStatus.QUEUED || c.createdAt == null || now() - c.createdAt!! < 2.seconds) c
        else {
            val done = listOf(p.description, p.repoUrl, p.demoUrl).count { it.isNotBlank() }
            c.copy(
                status = CheckStatus.DONE, finishedAt = now(), percentDone = done * 100 / 3,
                progress = if (p.repoUrl.isBlank()) ProgressStatus.NO_PLAN else if (done == 3) ProgressStatus.ON_TRACK else ProgressStatus.AT_RISK,
                summary = "$done of 3 parts in place: description, repository, demo.",
                done = listOfNotNull("Description written".takeIf { p.description.isNotBlank() }, "Repository linked".takeIf { p.repoUrl.isNotBlank() }),
                nextSteps = listOfNotNull("Link the repository".takeIf { p.repoUrl.isBlank() }, "Publish a demo".takeIf { p.demoUrl.isBlank() }),
                released = set.progressAutoRelease,
            )
        }
    }
}

private fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

private fun html(text: String) = text.split(Regex("\n\\s*\n")).filter { it.isNotBlank() }.joinToString("") { "<p>${escape(it.trim())}</p>" }

private fun PortalState.page(s: TeamsState, set: SetRow, t: TeamRow, caller: Caller): TeamPage {
    val access = access(s, set, t, caller) ?: throw notFound("No such team")
    val o = s.offering(set.offeringId)!!
    val inside = access == TeamAccess.TEACHER || access == TeamAccess.MEMBER
    val edit = access == TeamAccess.TEACHER || (access == TeamAccess.MEMBER && membersMayEdit(set))
    t.projects.forEach { run(set, it) }
    return TeamPage(
        teamId = t.id, setId = set.setId, offeringId = o.id, courseCode = o.courseCode, courseTitle = o.courseTitle,
        groupName = o.groupName, termName = s.termName, setTitle = set.title, setPublished = set.published, name = t.name,
        logoUrl = t.logoUrl, colour = t.colour, publicPage = t.publicPage, webPath = "teams/${t.id}", access = access,
        canEditAbout = edit, canEditProjects = edit, membersEditUntil = set.membersEditUntil,
        members = t.members.sortedBy { s.name(it) }.map { id ->
            val p = s.classes.students[id]
            PageMember(id, s.name(id), s.name(id), p?.nameKm, p?.studentId, t.representative == id, id == caller.userId)
        },
        about = t.about, aboutHtml = t.about?.let(::html), aboutEditedBy = t.aboutEditedBy, aboutUpdatedAt = t.aboutUpdatedAt,
        projects = t.projects.map { p ->
            val latest = p.checks.firstOrNull { access == TeamAccess.TEACHER || it.released }
            PageProject(
                p.id, p.title, p.description, html(p.description), emptyList(), p.repoUrl, p.demoUrl, p.publicPage,
                "teams/${t.id}/projects/${p.id}", p.editedBy, p.updatedAt,
                latest?.let { ProgressSummary(it.id, it.status, it.progress, it.percentDone, it.finishedAt, it.released) },
            )
        },
        labs = if (inside) set.labs.map { PageLab(it.labId, it.title, (set.createdAt ?: now()) + it.dueInDays.days) } else null,
        profileRequest = if (inside) set.profileRequests.lastOrNull { it.teamId == t.id } else null,
        images = if (inside) t.images else null,
    )
}

/** The caller's team page of [teamId], with the right to edit it checked. */
private fun ApplicationCall.editable(state: PortalState, s: TeamsState): Triple<SetRow, TeamRow, TeamAccess> {
    val (set, team) = s.findTeam(longParam("t")) ?: throw notFound("No such team")
    val access = state.access(s, set, team, caller) ?: throw notFound("No such team")
    if (access == TeamAccess.TEACHER) return Triple(set, team, access)
    if (access != TeamAccess.MEMBER) throw problem(HttpStatusCode.Forbidden, "Only the team's members edit its page")
    if (!state.membersMayEdit(set)) throw conflict("The page can no longer be edited", ApiCodes.TEAM_EDIT_CLOSED)
    return Triple(set, team, access)
}

private fun ProjectRow.apply(r: ProjectRequest, by: String, at: Instant) {
    if (r.title.isBlank()) throw invalid("Give the project a title", "title")
    title = r.title.take(200); description = r.description.take(10_000); repoUrl = r.repoUrl; demoUrl = r.demoUrl
    publicPage = r.publicPage; editedBy = by; updatedAt = at
}

/** Splits the class into [r]'s teams: by their number or by team size, dealt out in name order. */
private fun PortalState.create(s: TeamsState, o: SeedOffering, r: CreateTeamsRequest): SetRow {
    if (r.title.isBlank()) throw invalid("Give the set a title", "title")
    val students = o.students.sortedBy { s.name(it) }
    if (r.number < 1 || r.number > maxOf(1, students.size)) throw invalid("Choose between 1 and ${maxOf(1, students.size)}", "number")
    val count = if (r.split == TeamSplit.TEAMS) r.number else (students.size + r.number - 1) / r.number
    val set = SetRow(newId(), o.id, r.title.trim(), createdAt = now())
    repeat(count) { i -> set.teams += TeamRow(newId(), "Team ${i + 1}", colour = i) }
    students.forEachIndexed { i, id -> set.teams[i % count].members += id }
    s.sets += set
    return set
}

/** Moves [userId] to [to] (null: out of every team); a representative who leaves is no longer one. */
private fun SetRow.move(userId: Long, to: TeamRow?) {
    teams.forEach { t -> if (t.members.remove(userId) && t.representative == userId) t.representative = null }
    to?.members?.add(userId)
}

/** Answers the pending request [id] of [list], of either kind ([idOf] and [statusOf] read it), as [answered] makes it. */
private fun <T> decide(list: MutableList<T>, id: Long, idOf: (T) -> Long, statusOf: (T) -> TeamRequestStatus, answered: (T) -> T): T {
    val i = list.indexOfFirst { idOf(it) == id }.takeIf { it >= 0 } ?: throw notFound("No such request")
    if (statusOf(list[i]) != TeamRequestStatus.PENDING) throw conflict("The request was already answered", ApiCodes.TEAM_REQUEST_ANSWERED)
    return answered(list[i]).also { list[i] = it }
}

/** The route's decision; 404 for any word but "approve" and "decline". */
private fun ApplicationCall.decision(): TeamRequestStatus = when (parameters["decision"]) {
    "approve" -> TeamRequestStatus.APPROVED
    "decline" -> TeamRequestStatus.DECLINED
    else -> throw notFound()
}

fun Route.teamRoutes(state: PortalState) {
    signedIn(state) { teamRoutesSignedIn(state) }
}

private fun Route.teamRoutesSignedIn(state: PortalState) {
    // ---- the student's side ----
    get("me/teams") {
        val me = call.caller.userId
        call.respond(state.locked {
            teams().run { sets.filter { it.published && me in offering(it.offeringId)!!.students }.map { mySet(it, me) } }
        })
    }
    route("me/teams/{s}") {
        post("change-request") {
            val r = call.receive<ChangeTeamRequest>()
            val me = call.caller.userId
            val out = state.locked {
                val s = teams()
                val set = s.sets.firstOrNull { it.setId == call.longParam("s") && it.published && me in s.offering(it.offeringId)!!.students }
                    ?: throw notFound("No such team set")
                if (!set.requestsOpen) throw conflict("Team change requests are closed", ApiCodes.TEAM_REQUESTS_CLOSED)
                if (set.requests.any { it.studentUserId == me && it.status == TeamRequestStatus.PENDING }) {
                    throw conflict("You already asked to change team", ApiCodes.TEAM_REQUEST_PENDING)
                }
                val to = set.teams.firstOrNull { it.id == r.teamId } ?: throw notFound("No such team")
                val from = s.teamOf(set, me)
                if (from?.id == to.id) throw conflict("You are already in this team", ApiCodes.SAME_TEAM)
                if (r.message.isBlank() || r.message.length > 500) throw invalid("Write 1 to 500 characters", "message")
                TeamRequest(newId(), set.setId, me, s.name(me), from?.id, from?.name, to.id, to.name, r.message.trim(), createdAt = now())
                    .also { set.requests += it }
            }
            call.respond(out)
        }
        delete("change-request") {
            val me = call.caller.userId
            state.locked {
                val set = teams().sets.firstOrNull { it.setId == call.longParam("s") } ?: throw notFound("No such team set")
                val i = set.requests.indexOfLast { it.studentUserId == me && it.status == TeamRequestStatus.PENDING }
                if (i < 0) throw conflict("There is no request waiting", ApiCodes.NOT_PENDING)
                set.requests[i] = set.requests[i].copy(status = TeamRequestStatus.CANCELLED, decidedAt = now())
            }
            call.respond(HttpStatusCode.NoContent)
        }
        post("profile-request") {
            val r = call.receive<ProfileRequestRequest>()
            val caller = call.caller
            val out = state.locked {
                val s = teams()
                val set = s.sets.firstOrNull { it.setId == call.longParam("s") && it.published } ?: throw notFound("No such team set")
                val team = s.teamOf(set, caller.userId) ?: throw problem(HttpStatusCode.Forbidden, "You are in no team of this set")
                if (set.profileRequests.any { it.teamId == team.id && it.status == TeamRequestStatus.PENDING }) {
                    throw conflict("Your team already asked for a change", ApiCodes.TEAM_PROFILE_PENDING)
                }
                if (r.name.isNullOrBlank() && r.logoUrl.isNullOrBlank() && !r.removeLogo) throw invalid("Ask for a name or a logo", "name")
                if ((r.name?.length ?: 0) > 60) throw invalid("At most 60 characters", "name")
                set.profileRequests += TeamProfileRequest(
                    newId(), team.id, team.name, caller.userId, s.name(caller.userId), r.name?.trim(), r.logoUrl, r.removeLogo,
                    r.message, createdAt = now(),
                )
                page(s, set, team, caller)
            }
            call.respond(out)
        }
        delete("profile-request") {
            val me = call.caller.userId
            state.locked {
                val s = teams()
                val set = s.sets.firstOrNull { it.setId == call.longParam("s") } ?: throw notFound("No such team set")
                val team = s.teamOf(set, me)
                val i = set.profileRequests.indexOfLast { it.teamId == team?.id && it.status == TeamRequestStatus.PENDING }
                if (i < 0) throw conflict("There is no request waiting", ApiCodes.NOT_PENDING)
                set.profileRequests[i] = set.profileRequests[i].copy(status = TeamRequestStatus.CANCELLED, decidedAt = now())
            }
            call.respond(HttpStatusCode.NoContent)
        }
    }

    // ---- team pages, for everyone who may see them ----
    route("teams/{t}") {
        get {
            call.respond(state.locked {
                val s = teams()
                val (set, team) = s.findTeam(call.longParam("t")) ?: throw notFound("No such team")
                page(s, set, team, call.caller)
            })
        }
        put("about") {
            val r = call.receive<AboutRequest>()
            if (r.about.length > 10_000) throw invalid("At most 10000 characters", "about")
            call.respond(state.locked {
                val s = teams()
                val (set, team) = call.editable(state, s)
                team.about = r.about.trim().ifEmpty { null }
                team.aboutEditedBy = call.caller.user.displayName
                team.aboutUpdatedAt = now()
                page(s, set, team, call.caller)
            })
        }
        delete("images/{i}") {
            call.respond(state.locked {
                val s = teams()
                val (set, team) = call.editable(state, s)
                if (!team.images.removeIf { it.id == call.longParam("i") }) throw notFound("No such image")
                page(s, set, team, call.caller)
            })
        }
        put("projects/{p}") {
            val r = call.receive<MemberProjectRequest>()
            call.respond(state.locked {
                val s = teams()
                val (set, team) = call.editable(state, s)
                val p = team.projects.firstOrNull { it.id == call.longParam("p") } ?: throw notFound("No such project")
                p.description = r.description.take(10_000); p.repoUrl = r.repoUrl; p.demoUrl = r.demoUrl
                p.editedBy = call.caller.user.displayName; p.updatedAt = now()
                page(s, set, team, call.caller)
            })
        }
        get("projects/{p}/progress") {
            call.respond(state.locked {
                val s = teams()
                val (set, team) = s.findTeam(call.longParam("t")) ?: throw notFound("No such team")
                val access = access(s, set, team, call.caller)
                if (access != TeamAccess.TEACHER && access != TeamAccess.MEMBER) throw problem(HttpStatusCode.Forbidden, "Only the team sees its progress")
                val p = team.projects.firstOrNull { it.id == call.longParam("p") } ?: throw notFound("No such project")
                run(set, p)
                p.checks.filter { access == TeamAccess.TEACHER || it.released }
            })
        }
    }

    // ---- the teacher's side ----
    route("teach/offerings/{o}") {
        route("teams") {
            get { call.respond(state.locked { teams().run { call.teaches(this, call.longParam("o")); sets.filter { it.offeringId == call.longParam("o") }.map(::summary) } }) }
            post {
                val r = call.receive<CreateTeamsRequest>()
                call.respond(state.locked { teams().run { board(create(this, call.teaches(this, call.longParam("o")), r)) } })
            }
            route("{s}") {
                get { call.respond(state.locked { teams().run { board(call.boardSet(this)) } }) }
                put {
                    val r = call.receive<UpdateTeamsRequest>()
                    if (r.title.isBlank()) throw invalid("Give the set a title", "title")
                    call.respond(state.locked {
                        teams().run { call.boardSet(this).also { it.title = r.title.trim(); it.published = r.published; it.requestsOpen = r.requestsOpen }.let(::board) }
                    })
                }
                delete {
                    state.locked { teams().run { sets.remove(call.boardSet(this)) } }
                    call.respond(HttpStatusCode.NoContent)
                }
                post("move") {
                    val r = call.receive<MoveStudentRequest>()
                    call.respond(state.locked {
                        teams().run {
                            val set = call.boardSet(this)
                            if (r.studentUserId !in offering(set.offeringId)!!.students) throw notFound("No such student")
                            val to = r.teamId?.let { id -> set.teams.firstOrNull { it.id == id } ?: throw notFound("No such team") }
                            set.move(r.studentUserId, to)
                            board(set)
                        }
                    })
                }
                post("swap") {
                    val r = call.receive<SwapStudentsRequest>()
                    call.respond(state.locked {
                        teams().run {
                            val set = call.boardSet(this)
                            val a = teamOf(set, r.studentA)
                            val b = teamOf(set, r.studentB)
                            if (a?.id == b?.id) throw conflict("Both students are in the same team", ApiCodes.SAME_TEAM)
                            set.move(r.studentA, b)
                            set.move(r.studentB, a)
                            board(set)
                        }
                    })
                }
                post("representatives") {
                    call.respond(state.locked {
                        teams().run {
                            val set = call.boardSet(this)
                            set.teams.filter { it.representative == null && it.members.isNotEmpty() }
                                .forEach { t -> t.representative = t.members.minBy { name(it) } }
                            board(set)
                        }
                    })
                }
                put("representative") {
                    val r = call.receive<SetRepresentativeRequest>()
                    call.respond(state.locked {
                        teams().run {
                            val set = call.boardSet(this)
                            val team = teamOf(set, r.studentUserId) ?: throw invalid("The student is in no team", "studentUserId")
                            team.representative = r.studentUserId
                            board(set)
                        }
                    })
                }
                post("requests/{r}/{decision}") {
                    val note = call.receive<TeamDecisionRequest>().note?.trim()?.takeIf { it.isNotEmpty() }
                    val status = call.decision()
                    call.respond(state.locked {
                        teams().run {
                            val set = call.boardSet(this)
                            val req = decide(set.requests, call.longParam("r"), { it.id }, { it.status }) { it.copy(status = status, decidedAt = now(), decisionNote = note) }
                            if (status == TeamRequestStatus.APPROVED) set.move(req.studentUserId, set.teams.firstOrNull { it.id == req.toTeamId })
                            board(set)
                        }
                    })
                }
                post("profile-requests/{r}/{decision}") {
                    val note = call.receive<TeamDecisionRequest>().note?.trim()?.takeIf { it.isNotEmpty() }
                    val status = call.decision()
                    state.locked {
                        teams().run {
                            val set = call.boardSet(this)
                            val req = decide(set.profileRequests, call.longParam("r"), { it.id }, { it.status }) { it.copy(status = status, decidedAt = now(), decisionNote = note) }
                            if (status == TeamRequestStatus.APPROVED) set.teams.firstOrNull { it.id == req.teamId }?.let { t ->
                                req.name?.let { t.name = it }
                                if (req.removeLogo) t.logoUrl = null else req.logoUrl?.let { t.logoUrl = it }
                            }
                        }
                    }
                    call.respond(HttpStatusCode.NoContent)
                }
                put("public-pages") {
                    val r = call.receive<PublicPagesRequest>()
                    state.locked { teams().run { call.boardSet(this).publicPages = r.publicPages } }
                    call.respond(HttpStatusCode.NoContent)
                }
                put("member-edits") {
                    val r = call.receive<MemberEditsRequest>()
                    val time = runCatching { LocalTime.parse(r.time) }.getOrElse { throw invalid("Give the time as HH:MM", "time") }
                    state.locked { teams().run { call.boardSet(this).membersEditUntil = r.day?.let { LocalDateTime(it, time).toInstant(CAMPUS_ZONE) } } }
                    call.respond(HttpStatusCode.NoContent)
                }
                put("progress-settings") {
                    val r = call.receive<ProgressSettingsRequest>()
                    if (r.weekday != null && r.weekday !in 1..7) throw invalid("Pick a weekday", "weekday")
                    call.respond(state.locked {
                        teams().run { call.boardSet(this).also { it.progressWeekday = r.weekday; it.progressAutoRelease = r.autoRelease } }
                        ProgressSettings(r.weekday, r.autoRelease)
                    })
                }
                route("teams/{t}") {
                    /** The team [t] of the board's set, and the set. */
                    fun ApplicationCall.team(s: TeamsState): Pair<SetRow, TeamRow> {
                        val set = boardSet(s)
                        return set to (set.teams.firstOrNull { it.id == longParam("t") } ?: throw notFound("No such team"))
                    }
                    put {
                        val r = call.receive<TeamSettingsRequest>()
                        if (r.name.isBlank() || r.name.length > 60) throw invalid("Write 1 to 60 characters", "name")
                        call.respond(state.locked {
                            teams().let { s -> call.team(s).let { (set, t) -> t.name = r.name.trim(); t.publicPage = r.publicPage; page(s, set, t, call.caller) } }
                        })
                    }
                    put("logo") {
                        val r = call.receive<LogoRequest>()
                        call.respond(state.locked {
                            teams().let { s -> call.team(s).let { (set, t) -> t.logoUrl = if (r.remove) null else r.logoUrl ?: t.logoUrl; page(s, set, t, call.caller) } }
                        })
                    }
                    post("projects") {
                        val r = call.receive<ProjectRequest>()
                        call.respond(state.locked {
                            teams().let { s ->
                                call.team(s).let { (set, t) ->
                                    t.projects += ProjectRow(newId(), r.title).also { it.apply(r, call.caller.user.displayName.orEmpty(), now()) }
                                    page(s, set, t, call.caller)
                                }
                            }
                        })
                    }
                    route("projects/{p}") {
                        fun ApplicationCall.project(t: TeamRow) = t.projects.firstOrNull { it.id == longParam("p") } ?: throw notFound("No such project")
                        put {
                            val r = call.receive<ProjectRequest>()
                            call.respond(state.locked {
                                teams().let { s -> call.team(s).let { (set, t) -> call.project(t).apply(r, call.caller.user.displayName.orEmpty(), now()); page(s, set, t, call.caller) } }
                            })
                        }
                        delete {
                            call.respond(state.locked {
                                teams().let { s -> call.team(s).let { (set, t) -> t.projects.remove(call.project(t)); page(s, set, t, call.caller) } }
                            })
                        }
                        post("checks") {
                            call.respond(state.locked {
                                teams().let { s ->
                                    call.team(s).let { (_, t) ->
                                        ProgressCheck(newId(), source = "teacher", status = CheckStatus.QUEUED, createdAt = now(), repository = call.project(t).repoUrl)
                                            .also { call.project(t).checks.add(0, it) }
                                    }
                                }
                            })
                        }
                    }
                }
            }
        }
        post("progress-checks/{c}/release") {
            state.locked {
                val s = teams()
                call.teaches(s, call.longParam("o"))
                val project = s.sets.filter { it.offeringId == call.longParam("o") }.flatMap { it.teams }.flatMap { it.projects }
                    .firstOrNull { p -> p.checks.any { it.id == call.longParam("c") } } ?: throw notFound("No such check")
                project.checks.replaceAll { if (it.id == call.longParam("c")) it.copy(released = true) else it }
            }
            call.respond(HttpStatusCode.NoContent)
        }
    }
}
