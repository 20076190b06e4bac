/*
 * Hands the refresh to the view model's inbox, adding nothing.
 */
package edu.branevia.gicitc.app.feature.home

internal class RefreshPublicAnnouncements(private val viewModel: HomeViewModel) {
    suspend operator fun invoke() {
        viewModel.inbox.refreshAnnouncements()
    }
}
