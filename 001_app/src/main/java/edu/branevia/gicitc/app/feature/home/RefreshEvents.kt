package edu.branevia.gicitc.app.feature.home

internal class RefreshEvents(private val model: HomeViewModel) {
    suspend operator fun invoke() {
        // Same call as RefreshPublicEvents; exceptions are not caught here.
        model.events.refreshEvents()
    }
}
