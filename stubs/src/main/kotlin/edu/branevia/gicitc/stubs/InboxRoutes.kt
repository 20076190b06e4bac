// The portal stand-in, inbox area: announcements (pinned first, paged), each user's
// notifications (paged, read one, read all) and notification preferences. Other areas call
// [notify] for what happens to a user, so the app's unread count moves.
package edu.branevia.gicitc.stubs

import edu.branevia.gicitc.app.data.api.Announcement
import edu.branevia.gicitc.app.data.api.AppNotification
import edu.branevia.gicitc.app.data.api.NotificationPreference
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import kotlin.time.Duration.Companion.days
import kotlinx.serialization.Serializable

@Serializable
private class SeedNotification(val userId: Long, val notification: AppNotification)

/**
 * The seed under "inbox". [bulletins] older weekly bulletins are added below the announcements so
 * the list has more than one page; push can never be turned off for a [lockedPush] category.
 */
@Serializable
private class InboxSeed(
    val announcements: List<Announcement> = emptyList(),
    val bulletins: Int = 0,
    val notifications: List<SeedNotification> = emptyList(),
    val categories: List<NotificationPreference> = emptyList(),
    val lockedPush: List<String> = emptyList(),
)

private class Inbox(val seed: InboxSeed, state: PortalState) {
    val announcements: List<Announcement> = seed.announcements + (1..seed.bulletins).map { n ->
        val at = state.now() - (7L * n).days
        Announcement(10_000L + n, "Weekly bulletin $n", bodyText = "What happened in week $n.", publishedAt = at)
    }
    val notifications = HashMap<Long, MutableList<AppNotification>>().apply {
        seed.notifications.forEach { getOrPut(it.userId) { mutableListOf() } += it.notification }
    }
    val preferences = HashMap<Long, List<NotificationPreference>>()

    fun of(userId: Long) = notifications.getOrPut(userId) { mutableListOf() }
}

private fun PortalState.inbox(): Inbox = area("inbox") { Inbox(seed("inbox", InboxSeed.serializer()) ?: InboxSeed(), this) }

/** The announcements still shown, as the list shows them, for search. */
internal fun PortalState.liveAnnouncements(): List<Announcement> =
    inbox().announcements.filter { a -> a.expiresAt?.let { it > now() } ?: true }

/** Raises a notification for [userId]; [link] is a site path the app can open (e.g. "/events/5"). */
fun PortalState.notify(userId: Long, category: String, title: String, body: String? = null, link: String? = null) {
    locked { inbox().of(userId) += AppNotification(newId(), category, title, body, link, now()) }
}

fun Route.inboxRoutes(state: PortalState) {
    // Expired announcements drop out; pinned ones lead, each part newest first.
    get("announcements") {
        val list = state.locked { liveAnnouncements() }
            .sortedWith(compareByDescending<Announcement> { it.pinned }.thenByDescending { it.publishedAt })
        call.respond(list.paged(call))
    }
    get("announcements/{id}") {
        val id = call.parameters["id"]?.toLongOrNull()
        call.respond(state.locked { inbox().announcements.firstOrNull { it.id == id } } ?: throw notFound("No such announcement"))
    }

    signedIn(state) {
        route("me/notifications") {
            get {
                val list = state.locked { inbox().of(call.caller.userId).sortedByDescending { it.createdAt } }
                call.respond(list.paged(call))
            }
            post("{id}/read") {
                val id = call.parameters["id"]?.toLongOrNull()
                state.locked {
                    val list = inbox().of(call.caller.userId)
                    val i = list.indexOfFirst { it.id == id }.takeIf { it >= 0 } ?: throw notFound("No such notification")
                    list[i] = list[i].copy(read = true)
                }
                call.respond(HttpStatusCode.NoContent)
            }
            post("read-all") {
                state.locked { inbox().of(call.caller.userId).replaceAll { it.copy(read = true) } }
                call.respond(HttpStatusCode.NoContent)
            }
        }
        route("me/notification-preferences") {
            get { call.respond(state.locked { inbox().let { it.preferences[call.caller.userId] ?: it.seed.categories } }) }
            // The whole list comes back; unknown categories and a locked push are refused, nothing is kept.
            put {
                val wanted = call.receive<List<NotificationPreference>>()
                val saved = state.locked {
                    val inbox = inbox()
                    val known = inbox.seed.categories.associateBy { it.category }
                    wanted.forEach { p ->
                        val base = known[p.category] ?: throw problem(HttpStatusCode.UnprocessableEntity, "Unknown category ${p.category}", field = "category")
                        if (!p.push && p.category in inbox.seed.lockedPush) {
                            throw problem(HttpStatusCode.UnprocessableEntity, "${base.labelEn} notifications cannot be turned off", field = "push")
                        }
                    }
                    val current = inbox.preferences[call.caller.userId] ?: inbox.seed.categories
                    current.map { c -> wanted.firstOrNull { it.category == c.category }?.let { c.copy(push = it.push, email = it.email) } ?: c }
                        .also { inbox.preferences[call.caller.userId] = it }
                }
                call.respond(saved)
            }
        }
    }
}
