/*
 * Backs the screen for one project of one team. The team page and the project's progress checks
 * come from the repository as StateFlows. Creating the ViewModel starts a refresh. User actions go
 * through one guarded runner: it needs the page to be loaded and the project to be present, marks
 * the screen busy, runs a repository call, then posts a notice that the UI clears with
 * noticeShown.
 */
package edu.branevia.gicitc.app.feature.teams

import androidx.lifecycle.viewModelScope
import edu.branevia.gicitc.app.data.api.ErrorMapper
import edu.branevia.gicitc.app.data.api.PageProject
import edu.branevia.gicitc.app.data.api.ProgressCheck
import edu.branevia.gicitc.app.data.api.ProjectRequest
import edu.branevia.gicitc.app.data.api.TeamAccess
import edu.branevia.gicitc.app.data.api.TeamPage
import edu.branevia.gicitc.app.data.repo.TeamPageRepository
import edu.branevia.gicitc.app.ui.common.CachedScreenViewModel
import edu.branevia.gicitc.app.ui.common.Loadable
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class TeamProjectViewModel(
    private val teamId: Long,
    private val projectId: Long,
    private val pages: TeamPageRepository,
) : CachedScreenViewModel() {

    /**
     * change reads this flow's current value, so actions do nothing until the page data has
     * arrived.
     */
    val state: StateFlow<Loadable<TeamPage>> = asLoadable(pages.page(teamId))

    /**
     * A null progress result maps to an empty list. WhileSubscribed keeps the upstream collection
     * alive for five seconds after the last collector leaves.
     */
    val checks: StateFlow<List<ProgressCheck>> =
        pages.progress(teamId, projectId)
            .map { it?.data ?: emptyList() }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    private val _busy = MutableStateFlow(false)

    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    private val _notice = MutableStateFlow<PageNotice?>(null)

    val notice: StateFlow<PageNotice?> = _notice.asStateFlow()


    init {
        refresh()
    }

    // Progress is only refreshed for teachers and members of the team.
    fun refresh() = launchRefresh {
        val page = pages.refresh(teamId)
        if (page.access == TeamAccess.TEACHER || page.access == TeamAccess.MEMBER) {
            pages.refreshProgress(teamId, projectId)
        }
    }

    // Member: saves this member's own part of the project.
    fun saveAsMember(description: String, repoUrl: String, demoUrl: String, onDone: () -> Unit) =
        change(PageDone.SAVED, onDone) { page, project ->
            pages.saveMemberProject(page, project, description, repoUrl, demoUrl)
        }

    // Edits the whole project.

    fun save(request: ProjectRequest, onDone: () -> Unit) =
        change(PageDone.SAVED, onDone) { page, project ->
            pages.saveProject(page, project, request)
        }


    fun delete(onDeleted: () -> Unit) =
        change(PageDone.PROJECT_DELETED, onDeleted) { page, project ->
            pages.deleteProject(page, project)
        }


    fun checkNow() = change(PageDone.CHECK_QUEUED) { page, project ->
        pages.checkNow(page, project)
        // Progress is reloaded right after queuing so checks reflects the new check. The unchanged
        // page is returned because the block must yield a TeamPage.
        pages.refreshProgress(teamId, projectId)
        page
    }

    fun release(check: ProgressCheck) = change(PageDone.RELEASED) { page, project ->
        pages.release(page, project, check)
        page
    }

    // An action started while another is running is dropped by the busy guard.
    // Refreshes on failure only, and not after network errors.
    private fun change(
        done: PageDone,
        onDone: () -> Unit = {},
        block: suspend (TeamPage, PageProject) -> TeamPage,
    ) {
        // If the page has not loaded or has no project with projectId, the call returns silently,
        // with no notice and no onDone.
        val page = state.value.data ?: return
        val project = page.projects.firstOrNull { it.id == projectId } ?: return

        if (_busy.value) return

        // Busy is set on the calling thread before launching, so a second call made before the
        // coroutine runs already sees true.
        _busy.value = true
        viewModelScope.launch {
            val result = try {
                Result.success(block(page, project))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            result
                .onSuccess {
                    _notice.value = PageNotice(done)
                    onDone()
                }
                .onFailure { error ->
                    _notice.value = PageNotice(error = ErrorMapper.map(error))
                    if (!ErrorMapper.isNetwork(error)) refresh()
                }
            // Busy is cleared after both success and failure, and only after onDone or the error
            // refresh has been called.
            _busy.value = false
        }
    }

    /**
     * The UI calls this once the notice is displayed, so the same notice is not shown again.
     */
    fun noticeShown() {
        _notice.value = null
    }
}
