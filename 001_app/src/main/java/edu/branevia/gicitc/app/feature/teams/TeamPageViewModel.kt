/*
 * Exposes one team's page as a loadable state and runs edits to it. The page comes from the
 * repository flow through asLoadable. Each edit method passes a repository call to change, which
 * runs it against the currently loaded page while the busy flag is set. The outcome is posted as a
 * notice, and noticeShown clears it once the screen has shown it.
 */
package edu.branevia.gicitc.app.feature.teams

import androidx.lifecycle.viewModelScope
import edu.branevia.gicitc.app.data.api.ErrorMapper
import edu.branevia.gicitc.app.data.api.PageImage
import edu.branevia.gicitc.app.data.api.ProjectRequest
import edu.branevia.gicitc.app.data.api.TeamPage
import edu.branevia.gicitc.app.data.repo.TeamPageRepository
import edu.branevia.gicitc.app.ui.common.CachedScreenViewModel
import edu.branevia.gicitc.app.ui.common.Loadable
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** A team's page and the changes that can be made to it. */
class TeamPageViewModel(
    private val teamId: Long,
    private val pages: TeamPageRepository,
) : CachedScreenViewModel() {
    /**
     * Edits read the page from this state, so no change can start until data has loaded.
     */
    val state: StateFlow<Loadable<TeamPage>> = asLoadable(pages.page(teamId))

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    private val _notice = MutableStateFlow<PageNotice?>(null)
    val notice: StateFlow<PageNotice?> = _notice.asStateFlow()

    /**
     * Fetches the page as soon as the view model is created.
     */
    init { refresh() }

    fun refresh() { launchRefresh { pages.refresh(teamId) } }

    fun saveAbout(about: String, onDone: () -> Unit) =
        change(PageDone.SAVED, onDone) { pages.saveAbout(it, about) }

    fun requestProfile(name: String, logoUrl: String, removeLogo: Boolean, message: String, onDone: () -> Unit) =
        change(PageDone.PROFILE_SENT, onDone) { pages.requestProfile(it, name, logoUrl, removeLogo, message) }

    /**
     * These changes pass no onDone and fall back to the empty default.
     */
    fun cancelProfile() = change(PageDone.PROFILE_CANCELLED) { pages.cancelProfileRequest(it) }

    fun deleteImage(image: PageImage) = change(PageDone.IMAGE_DELETED) { pages.deleteImage(it, image.id) }

    fun saveSettings(name: String, publicPage: Boolean, onDone: () -> Unit) =
        change(PageDone.SAVED, onDone) { pages.saveSettings(it, name, publicPage) }

    fun saveLogo(logoUrl: String, remove: Boolean, onDone: () -> Unit) =
        change(PageDone.SAVED, onDone) { pages.saveLogo(it, logoUrl, remove) }

    fun addProject(request: ProjectRequest, onDone: () -> Unit) =
        change(PageDone.SAVED, onDone) { pages.saveProject(it, null, request) }

    /** Runs a change against the current page, one at a time, and reports the outcome as a notice.
     *  Cancellation is passed on rather than reported. */
    private fun change(done: PageDone, onDone: () -> Unit = {}, block: suspend (TeamPage) -> TeamPage) {
        // With no loaded data the change is dropped silently, and onDone is not called.
        val page = state.value.data ?: return
        // A second change made while one is running is ignored, not queued.
        if (_busy.value) return
        _busy.value = true
        viewModelScope.launch {
            val result = try {
                Result.success(block(page))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            result
                .onSuccess {
                    // onDone runs only on success, so on failure the caller's onDone never runs.
                    _notice.value = PageNotice(done = done)
                    onDone()
                }
                .onFailure { e ->
                    _notice.value = PageNotice(error = ErrorMapper.map(e))
                    // Only non-network failures re-fetch the page.
                    if (!ErrorMapper.isNetwork(e)) refresh()
                }
            // Cleared only after the notice and onDone, so the next change can start.
            _busy.value = false
        }
    }

    /**
     * Resets the notice so the same outcome is not shown twice.
     */
    fun noticeShown() { _notice.value = null }
}
