/*
 * Exposes the repository's unmarked-labs stream as loadable screen state, and asks the repository
 * to refresh it once at construction and again on each refresh call.
 */
package edu.branevia.gicitc.app.feature.teacher

import edu.branevia.gicitc.app.data.api.UnmarkedLabs
import edu.branevia.gicitc.app.data.repo.TeachingRepository
import edu.branevia.gicitc.app.ui.common.CachedScreenViewModel
import edu.branevia.gicitc.app.ui.common.Loadable
import kotlinx.coroutines.flow.StateFlow

class UnmarkedLabsViewModel(private val teaching: TeachingRepository) : CachedScreenViewModel() {

    val state: StateFlow<Loadable<UnmarkedLabs>> = asLoadable(teaching.unmarkedLabs())

    init { refresh() }

    fun refresh() { launchRefresh { teaching.refreshUnmarkedLabs() } }
}
