package edu.branevia.gicitc.app.feature.events

import edu.branevia.gicitc.app.core.runAllInParallel
import edu.branevia.gicitc.app.data.api.EventSummary
import edu.branevia.gicitc.app.data.auth.SessionManager
import edu.branevia.gicitc.app.data.repo.EventRepository
import edu.branevia.gicitc.app.ui.common.CachedScreenViewModel
import edu.branevia.gicitc.app.ui.common.Loadable
import kotlinx.coroutines.flow.StateFlow

/**
 * Exposes all events and the signed-in user's events, each backed by the cache.
 * [refresh] refreshes both in parallel when signed in, otherwise only all events.
 */
class EventListViewModel(private val events: EventRepository, private val session: SessionManager) : CachedScreenViewModel() {

    val signedIn: Boolean
        get() = session.currentUser != null
    val all: StateFlow<Loadable<List<EventSummary>>> = asLoadable(events.events())
    val mine: StateFlow<Loadable<List<EventSummary>>> = asLoadable(events.myEvents())

    init {
        refresh()
    }

    fun refresh() = launchRefresh {
        // When signed out, only all events are refreshed. signedIn is read at each refresh, so a
        // later sign-in adds the user's events on the next refresh.
        if (signedIn) runAllInParallel(
            { events.refreshEvents() },
            { events.refreshMyEvents() },
        ) else events.refreshEvents()
    }
}
