/*
 * Backs the ticket screen for one event. state wraps the repository's ticket flow for eventId.
 * refresh runs once at construction and asks the repository to reload the ticket.
 */
package edu.branevia.gicitc.app.feature.events

import edu.branevia.gicitc.app.data.api.Ticket
import edu.branevia.gicitc.app.data.repo.EventRepository
import edu.branevia.gicitc.app.ui.common.CachedScreenViewModel
import edu.branevia.gicitc.app.ui.common.Loadable
import kotlinx.coroutines.flow.StateFlow

class TicketViewModel(private val eventId: Long, private val events: EventRepository) : CachedScreenViewModel() {

    val state: StateFlow<Loadable<Ticket>> = asLoadable(events.ticket(eventId))

    init {
        refresh()
    }

    /** Fetch (or re-fetch) the ticket for [eventId]. */
    fun refresh() = launchRefresh { events.refreshTicket(eventId) }
}
