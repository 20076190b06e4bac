package edu.branevia.gicitc.app.data.repo

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToOneOrNull
import edu.branevia.gicitc.app.core.runSuspendCatching
import edu.branevia.gicitc.app.data.api.ApiException
import edu.branevia.gicitc.app.data.api.CalendarFeed
import edu.branevia.gicitc.app.data.api.EventDetail
import edu.branevia.gicitc.app.data.api.EventSummary
import edu.branevia.gicitc.app.data.api.GicitcApi
import edu.branevia.gicitc.app.data.api.RegistrationResponse
import edu.branevia.gicitc.app.data.api.Ticket
import edu.branevia.gicitc.app.data.cache.CacheStore
import edu.branevia.gicitc.app.data.cache.Cached
import edu.branevia.gicitc.app.data.db.CacheQueries
import edu.branevia.gicitc.app.platform.ioDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlin.time.Instant

/**
 * Event listings, details, registrations and tickets: observe the cache,
 * refresh from the server, then persist the server's copy.
 */
class EventRepository(
    private val api: GicitcApi,
    private val cache: CacheStore,
) {

    private val q: CacheQueries get() = cache.queries

    fun events(): Flow<Cached<List<EventSummary>>?> =
        cache.list(cache.payloads(q.selectEvents()), KEY_EVENTS, EventSummary.serializer())

    suspend fun refreshEvents() {
        // Fetched before the transaction opens, so a failed request leaves the cached list and its
        // timestamp as they were.
        val fresh = api.events()
        // Delete, insert and timestamp share one transaction, so the list is replaced together
        // with its update time and is never left half-written.
        cache.database.transaction {
            q.deleteEvents()
            fresh.forEach { q.insertEvent(it.id, it.startsAt.toEpochMilliseconds(), cache.encode(EventSummary.serializer(), it)) }
            cache.markUpdated(KEY_EVENTS)
        }
    }

    fun myEvents(): Flow<Cached<List<EventSummary>>?> =
        cache.list(cache.payloads(q.selectMyEvents()), KEY_MY_EVENTS, EventSummary.serializer())

    suspend fun refreshMyEvents() {
        val fresh = api.myEvents()
        cache.database.transaction {
            q.deleteMyEvents()
            fresh.forEach { q.insertMyEvent(it.id, it.startsAt.toEpochMilliseconds(), cache.encode(EventSummary.serializer(), it)) }
            cache.markUpdated(KEY_MY_EVENTS)
        }
    }

    fun event(id: Long): Flow<Cached<EventDetail>?> =
        q.selectEventDetail(id).asFlow().mapToOneOrNull(ioDispatcher).map { row ->
            row?.let { Cached(cache.decode(EventDetail.serializer(), it.payload), Instant.fromEpochMilliseconds(it.updatedAt)) }
        }

    /**
     * A 404 here means the event no longer exists on the server, so every
     * cached copy of it is dropped before the error is rethrown.
     */
    suspend fun refreshEvent(id: Long): EventDetail {
        val fresh = try {
            api.event(id)
        } catch (cause: ApiException) {
            // Only a 404 clears the cache; any other failure keeps the stale copy.
            if (cause.status == 404) q.deleteEventEverywhere(id)
            throw cause
        }
        // The stored update time comes from the cache's clock, not from the server.
        q.upsertEventDetail(id, cache.encode(EventDetail.serializer(), fresh), cache.now().toEpochMilliseconds())
        return fresh
    }

    /**
     * Register, then re-sync the cached event and the event lists.
     */
    suspend fun register(id: Long): RegistrationResponse {
        val response = api.register(id)
        refreshAfterRegistrationChange(id)
        return response
    }

    suspend fun cancelRegistration(id: Long) {
        api.cancelRegistration(id)
        // The ticket is removed before the refresh, so it stays gone even if every refresh below
        // fails.
        q.deleteDocument(ticketKey(id))
        refreshAfterRegistrationChange(id)
    }

    private suspend fun refreshAfterRegistrationChange(id: Long) {
        // Best effort: the mutation itself already succeeded, and an unlucky
        // background refresh must not turn a valid registration into an error.
        runSuspendCatching { refreshEvent(id) }
        // Each refresh is wrapped on its own, so one failing does not skip the others.
        runSuspendCatching { refreshMyEvents() }
        runSuspendCatching { refreshEvents() }
    }

    fun ticket(eventId: Long): Flow<Cached<Ticket>?> = cache.document(ticketKey(eventId), Ticket.serializer())

    suspend fun refreshTicket(eventId: Long): Ticket {
        val fresh = api.ticket(eventId)
        cache.putDocument(ticketKey(eventId), Ticket.serializer(), fresh)
        return fresh
    }

    /** Fetched directly from the server; not cached. */
    suspend fun calendarFeed(): CalendarFeed = api.calendarFeed()

    /**
     * Event 42 gives the key "ticket.42".
     */
    private fun ticketKey(eventId: Long) = "ticket.$eventId"

    companion object {
        const val KEY_EVENTS = "events"
        const val KEY_MY_EVENTS = "me.events"
    }
}
