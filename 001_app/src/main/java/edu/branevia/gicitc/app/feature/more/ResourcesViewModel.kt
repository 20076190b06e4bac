/*
 * Exposes the repository's resources stream as a Loadable state and starts a refresh on
 * construction, so an open screen shows cached data while it updates.
 */
package edu.branevia.gicitc.app.feature.more

import edu.branevia.gicitc.app.data.api.Resource
import edu.branevia.gicitc.app.data.repo.ContentRepository
import edu.branevia.gicitc.app.ui.common.CachedScreenViewModel
import edu.branevia.gicitc.app.ui.common.Loadable
import kotlinx.coroutines.flow.StateFlow

/** Loads the resources list and refreshes it on open. */
class ResourcesViewModel(
    private val content: ContentRepository,
) : CachedScreenViewModel() {

    val state: StateFlow<Loadable<List<Resource>>> = asLoadable(content.resources())

    init {
        refresh()
    }

    fun refresh() {
        launchRefresh { content.refreshResources() }
    }
}
