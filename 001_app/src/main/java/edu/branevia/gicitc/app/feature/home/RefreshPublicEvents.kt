/*
 * Refreshes events through the model, letting any exception propagate.
 */
package edu.branevia.gicitc.app.feature.home

internal class RefreshPublicEvents(private val model: HomeViewModel) {
    suspend operator fun invoke() {
        model.events.refreshEvents()
    }
}
