package edu.branevia.gicitc.app.feature.courses

import edu.branevia.gicitc.app.data.repo.DownloadRepository
import edu.branevia.gicitc.app.data.settings.UserPreferences
import edu.branevia.gicitc.app.platform.NetworkMonitor
import kotlinx.coroutines.CoroutineScope

/**
 * Builds a per-screen [DownloadController] around the shared repository,
 * network monitor and preferences.
 */
class DownloadControllerFactory(
    private val downloads: DownloadRepository,
    private val network: NetworkMonitor,
    private val preferences: UserPreferences,
) {
    /**
     * Each call returns a new controller; the given scope decides its lifetime, e.g.
     * viewModelScope ties it to that view model.
     */
    fun create(scope: CoroutineScope) = DownloadController(downloads, network, preferences, scope)
}
