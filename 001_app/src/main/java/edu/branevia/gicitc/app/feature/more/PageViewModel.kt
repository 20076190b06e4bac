/*
 * Wraps the repository's page stream for one slug as loadable state, and refresh reloads that same
 * slug through the repository.
 */
package edu.branevia.gicitc.app.feature.more

import edu.branevia.gicitc.app.data.api.SitePage
import edu.branevia.gicitc.app.data.repo.ContentRepository
import edu.branevia.gicitc.app.ui.common.CachedScreenViewModel
import edu.branevia.gicitc.app.ui.common.Loadable

import kotlinx.coroutines.flow.StateFlow

/**
 * Content-page viewmodel: exposes the cached page for [slug] and fetches it on creation.
 */
class PageViewModel(
    private val slug: String,
    private val content: ContentRepository,
) : CachedScreenViewModel() {

    val state: StateFlow<Loadable<SitePage>> = asLoadable(content.page(slug))

    /**
     * Runs after state is assigned, because Kotlin runs property initialisers and init blocks in
     * declaration order.
     */
    init {
        refresh()
    }

    fun refresh() {
        launchRefresh { content.refreshPage(slug) }
    }
}
