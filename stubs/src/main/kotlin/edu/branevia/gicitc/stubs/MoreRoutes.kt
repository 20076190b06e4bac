// The portal stand-in, area "more": resources, site pages, release notes, search, feedback
// and the personal calendar feed. Seeded from the "more" key of portal-seed.json.
package edu.branevia.gicitc.stubs

import edu.branevia.gicitc.app.data.api.FeedbackItem
import edu.branevia.gicitc.app.data.api.FeedbackRequest
import edu.branevia.gicitc.app.data.api.CalendarFeed
import edu.branevia.gicitc.app.data.api.ReleaseNotesDto
import edu.branevia.gicitc.app.data.api.Resource
import edu.branevia.gicitc.app.data.api.SearchHit
import edu.branevia.gicitc.app.data.api.SessionState
import edu.branevia.gicitc.app.data.api.SitePage
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.header
import io.ktor.server.request.host
import io.ktor.server.request.port
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.util.UUID
import kotlin.time.Instant
import kotlinx.serialization.Serializable

/** One class or event in a user's calendar feed. */
private class CalendarEntry(val summary: String, val start: Instant, val end: Instant, val location: String? = null)

@Serializable
class MoreSeed(
    val resources: List<Resource> = emptyList(),
    val pages: List<SitePage> = emptyList(),
    /** One entry per platform header ("windows", "macos"). */
    val releaseNotes: List<ReleaseNotesDto> = emptyList(),
    val feedback: List<FeedbackItem> = emptyList(),
)

/** The area's state: the seed, the feedback users send (read by the admin inbox) and the feed links handed out. */
class MoreArea(val seed: MoreSeed) {
    val feedback = seed.feedback.toMutableList()
    /** Secret in a feed link to the user it belongs to. */
    val calendarTokens = HashMap<String, Long>()
}

fun PortalState.more(): MoreArea = area("more") { MoreArea(seed("more", MoreSeed.serializer()) ?: MoreSeed()) }

/** HTML as plain words, cut to a snippet. */
private fun plainSnippet(html: String) = html.replace(Regex("<[^>]*>"), " ").replace(Regex("\\s+"), " ").trim().take(160)

/**
 * Everything search looks through, read from the areas as they are now. Each hit links to the site
 * path the app opens for it; a material opens on its course's page, which lists it (the anchor keeps
 * each hit's link its own), and one for teachers only is left out, as search is open to visitors.
 */
private fun PortalState.searchIndex(): List<SearchHit> = more().seed.let { seed ->
    seed.resources.map { SearchHit("resource", it.title, it.summary, it.url, it.updatedAt) } +
        seed.pages.map { SearchHit("page", it.title, plainSnippet(it.bodyHtml), "/pages/${it.slug}", it.updatedAt) } +
        catalogue().map { SearchHit("course", it.titleEn, listOfNotNull(it.code, it.descriptionEn).joinToString(" · "), "/courses/${it.slug}") } +
        catalogue().flatMap { c ->
            c.materials.filter { it.visibility != "TEACHERS" }.map {
                SearchHit("material", it.title, listOfNotNull(c.titleEn, it.description).joinToString(" · "), "/courses/${c.slug}#material-${it.id}", it.publishedAt)
            }
        } +
        allEvents().map { SearchHit("event", it.title, it.summary, "/events/${it.id}") } +
        liveAnnouncements().map { SearchHit("announcement", it.title, it.bodyText ?: it.bodyHtml?.let(::plainSnippet), "/news/${it.id}", it.publishedAt) }
}

fun Route.moreRoutes(state: PortalState) {
    // Readable signed out too: the app offers them to visitors.
    get("resources") { call.respond(state.more().seed.resources) }
    get("pages/{slug}") {
        val slug = call.parameters["slug"]
        call.respond(state.more().seed.pages.firstOrNull { it.slug == slug } ?: throw notFound("No such page"))
    }
    get("release-notes") {
        val platform = call.request.queryParameters["platform"]
        call.respond(state.more().seed.releaseNotes.firstOrNull { it.platform == platform } ?: ReleaseNotesDto(platform))
    }
    get("search") {
        val q = call.request.queryParameters["q"].orEmpty().trim()
        if (q.length < 2) throw problem(HttpStatusCode.UnprocessableEntity, "Type at least 2 characters", field = "q")
        val type = call.request.queryParameters["type"]
        val hits = state.locked { searchIndex() }.filter { hit ->
            (type == null || hit.type == type) &&
                (hit.title.contains(q, ignoreCase = true) || hit.snippet?.contains(q, ignoreCase = true) == true)
        }
        call.respond(hits.paged(call, defaultSize = 10))
    }
    // The calendar program fetches the feed without the app's token: the secret in the link is the key.
    get("calendar/{file}") {
        val token = call.parameters["file"].orEmpty().removeSuffix(".ics")
        val text = state.locked {
            val userId = more().calendarTokens[token] ?: throw notFound("No such calendar")
            // The classes the user teaches or attends, as held, moved or added, and the events they hold a place at.
            val classes = inClasses {
                sessions.values.filter { it.state != SessionState.CANCELLED && (it.offering.teacherId == userId || userId in it.offering.students) }
                    .map { CalendarEntry("${it.offering.courseCode} ${it.offering.courseTitle}", it.startsAt, it.endsAt, it.offering.room) }
            }
            iCalendar(accounts[userId]?.user?.displayName ?: "GIC", classes + eventsOf(userId).map { CalendarEntry(it.title, it.startsAt, it.endsAt, it.location) })
        }
        call.respondText(text, ContentType.parse("text/calendar; charset=utf-8"))
    }

    signedIn(state) {
        post("feedback") {
            val r = call.receive<FeedbackRequest>()
            val message = r.message.trim()
            if (message.isEmpty() || message.length > 4000) {
                throw problem(HttpStatusCode.UnprocessableEntity, "A message has 1 to 4000 characters", field = "message")
            }
            val user = call.caller.user
            val item = FeedbackItem(
                id = state.newId(), kind = r.kind, message = message, createdAt = state.now(),
                appVersion = call.request.header("X-App-Version"), platform = call.request.header("X-App-Platform"),
                deviceModel = r.deviceModel, userId = user.id, userName = user.displayName.orEmpty(),
                userEmail = user.email, userRole = user.role,
            )
            state.locked { more().feedback += item }
            call.respond(HttpStatusCode.Created, item)
        }
        // One link per user, kept across calls so a subscribed calendar keeps working.
        get("me/calendar-feed") {
            val userId = call.caller.userId
            val token = state.locked {
                more().calendarTokens.entries.firstOrNull { it.value == userId }?.key
                    ?: UUID.randomUUID().toString().also { more().calendarTokens[it] = userId }
            }
            call.respond(CalendarFeed("http://${call.request.host()}:${call.request.port()}/api/v1/calendar/$token.ics"))
        }
    }
}

/** An RFC 5545 calendar: CRLF line ends, times in UTC basic form. */
private fun iCalendar(name: String, entries: List<CalendarEntry>): String {
    fun utc(at: Instant) = at.toString().replace("-", "").replace(":", "").substringBefore('.').removeSuffix("Z") + "Z"
    val lines = mutableListOf("BEGIN:VCALENDAR", "VERSION:2.0", "PRODID:-//GICITC portal stand-in//EN", "X-WR-CALNAME:$name")
    entries.forEachIndexed { i, e ->
        lines += listOfNotNull(
            "BEGIN:VEVENT", "UID:${utc(e.start)}-$i@gicitc.test", "DTSTAMP:${utc(e.start)}",
            "DTSTART:${utc(e.start)}", "DTEND:${utc(e.end)}", "SUMMARY:${e.summary}", e.location?.let { "LOCATION:$it" }, "END:VEVENT",
        )
    }
    lines += "END:VCALENDAR"
    return lines.joinToString("\r\n", postfix = "\r\n")
}
