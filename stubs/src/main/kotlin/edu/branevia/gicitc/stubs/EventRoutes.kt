// The portal stand-in, events area: all events and mine, one event, registration (a
// place, or the waiting list once the event is full), cancelling it, and the ticket.
package edu.branevia.gicitc.stubs

import edu.branevia.gicitc.app.data.api.ApiCodes
import edu.branevia.gicitc.app.data.api.EventDetail
import edu.branevia.gicitc.app.data.api.EventSummary
import edu.branevia.gicitc.app.data.api.RegistrationResponse
import edu.branevia.gicitc.app.data.api.RegistrationStatus
import edu.branevia.gicitc.app.data.api.Ticket
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import kotlinx.serialization.Serializable

@Serializable
private class SeedRegistration(val eventId: Long, val userId: Long, val status: RegistrationStatus = RegistrationStatus.REGISTERED)

/** The seed under "events"; events listed in [noWaitlist] refuse registrations once full. */
@Serializable
private class EventSeed(
    val events: List<EventDetail> = emptyList(),
    val noWaitlist: List<Long> = emptyList(),
    val registrations: List<SeedRegistration> = emptyList(),
)

private class Registration(val userId: Long, var status: RegistrationStatus, val code: String)

/** Registrations per event in arrival order, which is also the waiting-list order. */
private class Events(seed: EventSeed, state: PortalState) {
    val events = seed.events.associateBy { it.id }
    val noWaitlist = seed.noWaitlist.toSet()
    val registrations = HashMap<Long, MutableList<Registration>>().apply {
        seed.registrations.forEach { getOrPut(it.eventId) { mutableListOf() } += Registration(it.userId, it.status, ticketCode(state)) }
    }

    fun of(eventId: Long): MutableList<Registration> = registrations.getOrPut(eventId) { mutableListOf() }

    fun taken(eventId: Long) = of(eventId).count { it.status != RegistrationStatus.WAITLISTED }

    fun position(eventId: Long, userId: Long): Int? =
        of(eventId).filter { it.status == RegistrationStatus.WAITLISTED }.indexOfFirst { it.userId == userId }.takeIf { it >= 0 }?.plus(1)

    /** The event as [userId] sees it: live counts, and their own status and waiting-list place. */
    fun view(e: EventDetail, userId: Long?): EventDetail {
        val mine = of(e.id).firstOrNull { it.userId == userId }
        return e.copy(registeredCount = taken(e.id), myStatus = mine?.status, waitlistPosition = userId?.let { position(e.id, it) })
    }
}

private fun ticketCode(state: PortalState) = "T" + state.newId().toString(36).uppercase()

private fun PortalState.eventData(): Events = area("events") { Events(seed("events", EventSeed.serializer()) ?: EventSeed(), this) }

/** Every event, for search. */
internal fun PortalState.allEvents(): Collection<EventDetail> = eventData().events.values

/** The events [userId] holds a place at, for the calendar feed. */
internal fun PortalState.eventsOf(userId: Long): List<EventDetail> = locked {
    eventData().let { ev -> ev.events.values.filter { e -> ev.of(e.id).any { it.userId == userId && it.status != RegistrationStatus.WAITLISTED } } }
}

private fun EventDetail.summary() = EventSummary(
    id, title, summary, category, startsAt, endsAt, allDay, location, onlineUrl, imageUrl, capacity, registeredCount,
    registrationRequired, registrationOpen, myStatus,
)

private fun ApplicationCall.event(events: Events): EventDetail =
    parameters["id"]?.toLongOrNull()?.let { events.events[it] } ?: throw notFound("No such event")

fun Route.eventRoutes(state: PortalState) {
    // Public lists; a signed-in caller also sees their own status on each event.
    get("events") {
        val userId = call.optionalCaller(state)
        call.respond(state.locked { eventData().let { ev -> ev.events.values.sortedBy { it.startsAt }.map { ev.view(it, userId).summary() } } })
    }
    get("events/{id}") {
        val userId = call.optionalCaller(state)
        call.respond(state.locked { eventData().let { it.view(call.event(it), userId) } })
    }

    signedIn(state) {
        get("me/events") {
            val userId = call.caller.userId
            call.respond(state.locked {
                eventData().let { ev -> ev.events.values.filter { e -> ev.of(e.id).any { it.userId == userId } }.sortedBy { it.startsAt }.map { ev.view(it, userId).summary() } }
            })
        }
        route("events/{id}") {
            post("registration") {
                val userId = call.caller.userId
                val (response, title) = state.locked {
                    val ev = eventData()
                    val e = call.event(ev)
                    ev.of(e.id).firstOrNull { it.userId == userId }?.let { return@locked RegistrationResponse(it.status, ev.position(e.id, userId)) to null }
                    if (!e.registrationRequired || !e.registrationOpen || e.registrationClosesAt?.let { it <= now() } == true) {
                        throw problem(HttpStatusCode.Conflict, "Registration for this event is closed", ApiCodes.REGISTRATION_CLOSED)
                    }
                    val full = e.capacity?.let { ev.taken(e.id) >= it } == true
                    if (full && e.id in ev.noWaitlist) {
                        throw problem(HttpStatusCode.Conflict, "This event is full", ApiCodes.EVENT_FULL_NO_WAITLIST)
                    }
                    val status = if (full) RegistrationStatus.WAITLISTED else RegistrationStatus.REGISTERED
                    ev.of(e.id) += Registration(userId, status, ticketCode(this))
                    RegistrationResponse(status, ev.position(e.id, userId)) to e.title
                }
                title?.let {
                    val waiting = response.status == RegistrationStatus.WAITLISTED
                    state.notify(userId, "events", if (waiting) "On the waiting list: $it" else "Registered: $it", link = "/events/${call.parameters["id"]}")
                }
                call.respond(response)
            }
            // A freed place goes to the first on the waiting list, who is told so.
            delete("registration") {
                val userId = call.caller.userId
                val promoted = state.locked {
                    val ev = eventData()
                    val e = call.event(ev)
                    val mine = ev.of(e.id).firstOrNull { it.userId == userId } ?: throw notFound("You are not registered for this event")
                    if (mine.status == RegistrationStatus.CHECKED_IN) throw problem(HttpStatusCode.Conflict, "You have already checked in")
                    ev.of(e.id).remove(mine)
                    val free = e.capacity?.let { ev.taken(e.id) < it } ?: true
                    ev.of(e.id).firstOrNull { it.status == RegistrationStatus.WAITLISTED }?.takeIf { free }
                        ?.also { it.status = RegistrationStatus.REGISTERED }?.let { it.userId to e }
                }
                promoted?.let { (id, e) -> state.notify(id, "events", "A place is yours: ${e.title}", link = "/events/${e.id}") }
                call.respond(HttpStatusCode.NoContent)
            }
            get("ticket") {
                val userId = call.caller.userId
                val ticket = state.locked {
                    val ev = eventData()
                    val e = call.event(ev)
                    val mine = ev.of(e.id).firstOrNull { it.userId == userId && it.status != RegistrationStatus.WAITLISTED }
                        ?: throw notFound("You have no ticket for this event")
                    Ticket(e.id, mine.code, "gicitc:event-ticket:${e.id}:${mine.code}", mine.status.name)
                }
                call.respond(ticket)
            }
        }
    }
}
