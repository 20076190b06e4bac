/*
 * Refreshes announcements through the model's inbox, letting any exception propagate.
 */
package edu.branevia.gicitc.app.feature.home

internal class RefreshAnnouncements(private val model: HomeViewModel) {
    suspend operator fun invoke() {
        model.inbox.refreshAnnouncements()
    }
}
