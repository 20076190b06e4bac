package edu.branevia.gicitc.app.feature.more

import edu.branevia.gicitc.app.core.AppEnvironment
import edu.branevia.gicitc.app.core.AppVersion
import edu.branevia.gicitc.app.data.api.ReleaseNote
import edu.branevia.gicitc.app.data.api.ReleaseNotesDto
import edu.branevia.gicitc.app.data.repo.ContentRepository
import edu.branevia.gicitc.app.ui.common.CachedScreenViewModel
import edu.branevia.gicitc.app.ui.common.Loadable
import kotlinx.coroutines.flow.StateFlow

/**
 * Loads the release-notes list for this platform and flags which entry is
 * the installed build.
 */
class ReleaseNotesViewModel(
    private val content: ContentRepository,
    private val env: AppEnvironment,
) : CachedScreenViewModel() {

    /** The list loads automatically on open. */
    val state: StateFlow<Loadable<ReleaseNotesDto>> = asLoadable(content.releaseNotes())

    init {
        // Refresh starts at construction, so opening the screen needs no separate call.
        refresh()
    }

    fun refresh() {
        launchRefresh {
            // Only notes for the running platform are requested.
            content.refreshReleaseNotes(env.platform)
        }
    }

    /** True when [release]'s version is exactly the build the app is running. */
    fun isInstalled(release: ReleaseNote): Boolean {
        // A note without a version never counts as installed.
        val version = release.version ?: return false
        return AppVersion.compare(version, env.appVersion) == 0
    }
}
