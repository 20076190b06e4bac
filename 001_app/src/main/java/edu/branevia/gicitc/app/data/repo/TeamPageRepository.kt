/*
 * Wraps the API so that each call returning a TeamPage also writes that page into CacheStore under
 * a per-team key, while page() and progress() only observe the cache. Progress histories are
 * stored separately, keyed by both team and project. After a check, release or project deletion,
 * the cached list is edited locally instead of being refetched. The refresh methods fetch from the
 * API and overwrite what is cached.
 */
package edu.branevia.gicitc.app.data.repo

import edu.branevia.gicitc.app.data.api.GicitcApi
import edu.branevia.gicitc.app.data.api.LogoRequest
import edu.branevia.gicitc.app.data.api.MemberProjectRequest
import edu.branevia.gicitc.app.data.api.PageProject
import edu.branevia.gicitc.app.data.api.ProfileRequestRequest
import edu.branevia.gicitc.app.data.api.ProgressCheck
import edu.branevia.gicitc.app.data.api.ProjectRequest
import edu.branevia.gicitc.app.data.api.TeamPage
import edu.branevia.gicitc.app.data.api.TeamSettingsRequest
import edu.branevia.gicitc.app.data.cache.CacheStore
import edu.branevia.gicitc.app.data.cache.Cached
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer

/**
 * Team dashboard: the page itself, each project's progress history, and the student's mutations.
 *
 * A just-finished progress check is prepended into the cached list (replacing any entry with the
 * same id) rather than refetching the whole thing.
 */
class TeamPageRepository(private val api: GicitcApi, private val cache: CacheStore) {

    fun page(teamId: Long): Flow<Cached<TeamPage>?> = cache.document(pageKey(teamId), TeamPage.serializer())

    /**
     * The returned page is also pushed into the cache, so collectors of page() receive it without
     * a second fetch.
     */
    suspend fun refresh(teamId: Long): TeamPage = stored(api.teamPage(teamId))

    fun progress(teamId: Long, projectId: Long): Flow<Cached<List<ProgressCheck>>?> =
        cache.documentList(progressKey(teamId, projectId), ProgressCheck.serializer())

    /**
     * Replaces the whole cached history with the server's list, dropping any entries that were
     * only prepended locally.
     */
    suspend fun refreshProgress(teamId: Long, projectId: Long) {
        cache.putDocument(progressKey(teamId, projectId), checksSerializer, api.projectProgress(teamId, projectId))
    }

    suspend fun saveAbout(page: TeamPage, about: String) =
        stored(api.saveAbout(page.teamId, about.trim()))

    suspend fun deleteImage(page: TeamPage, imageId: Long) =
        stored(api.deleteTeamImage(page.teamId, imageId))

    suspend fun saveMemberProject(
        page: TeamPage,
        project: PageProject,
        description: String,
        repoUrl: String,
        demoUrl: String,
    ) = stored(
        api.saveMemberProject(
            page.teamId,
            project.id,
            MemberProjectRequest(description.trim(), repoUrl.trim(), demoUrl.trim()),
        ),
    )

    /**
     * Each field is trimmed, and blanks are sent as null, so "  " becomes null rather than an
     * empty string. Note the request is addressed by page.setId, not teamId.
     */
    suspend fun requestProfile(
        page: TeamPage,
        name: String,
        logoUrl: String,
        removeLogo: Boolean,
        message: String,
    ) = stored(
        api.requestProfile(
            page.setId,
            ProfileRequestRequest(
                name = name.trim().ifEmpty { null },
                logoUrl = logoUrl.trim().ifEmpty { null },
                removeLogo = removeLogo,
                message = message.trim().ifEmpty { null },
            ),
        ),
    )

    /**
     * The cancel call yields no page, so the page is fetched again afterwards. The order matters:
     * fetching before cancelling would cache the still-pending request.
     */
    suspend fun cancelProfileRequest(page: TeamPage): TeamPage {
        api.cancelProfileRequest(page.setId)
        return stored(api.teamPage(page.teamId))
    }

    suspend fun saveSettings(page: TeamPage, name: String, publicPage: Boolean) =
        stored(
            api.saveTeamSettings(
                page.offeringId,
                page.setId,
                page.teamId,
                TeamSettingsRequest(name.trim(), publicPage),
            ),
        )

    suspend fun saveLogo(page: TeamPage, logoUrl: String, remove: Boolean) =
        stored(
            api.saveTeamLogo(
                page.offeringId,
                page.setId,
                page.teamId,
                LogoRequest(logoUrl.trim().ifEmpty { null }, remove),
            ),
        )

    /**
     * A null project means a new project is added; otherwise the existing one is saved by
     * project.id. copy trims only the four text fields and keeps every other field of the request
     * unchanged.
     */
    suspend fun saveProject(page: TeamPage, project: PageProject?, request: ProjectRequest): TeamPage {
        val body = request.copy(
            title = request.title.trim(),
            description = request.description.trim(),
            repoUrl = request.repoUrl.trim(),
            demoUrl = request.demoUrl.trim(),
        )
        return stored(
            if (project == null) api.addProject(page.offeringId, page.setId, page.teamId, body)
            else api.saveProject(page.offeringId, page.setId, page.teamId, project.id, body),
        )
    }

    suspend fun deleteProject(page: TeamPage, project: PageProject): TeamPage {
        // The page is stored first; then the deleted project's progress entry is set to an empty
        // list instead of being left with stale checks.
        val updated = stored(api.deleteProject(page.offeringId, page.setId, page.teamId, project.id))
        cache.updateDocument(progressKey(page.teamId, project.id), checksSerializer) { emptyList() }
        return updated
    }

    suspend fun checkNow(page: TeamPage, project: PageProject): ProgressCheck {
        val check = api.checkProgressNow(page.offeringId, page.setId, page.teamId, project.id)
        // Example: with a cached [b, a] where a has id 5, a new check with id 5 gives [new, b], so
        // the newest check is first and there are no duplicates.
        cache.updateDocument(progressKey(page.teamId, project.id), checksSerializer) { listOf(check) + it.filterNot { c -> c.id == check.id } }
        return check
    }

    suspend fun release(page: TeamPage, project: PageProject, check: ProgressCheck) {
        api.releaseProgress(page.offeringId, check.id)
        // Only the matching check is marked released; other entries and their order are unchanged.
        cache.updateDocument(progressKey(page.teamId, project.id), checksSerializer) { list ->
            list.map { c -> if (c.id == check.id) c.copy(released = true) else c }
        }
    }

    /**
     * Writes the page and returns the same instance, so mutations can wrap their API call in one
     * expression.
     */
    private fun stored(page: TeamPage): TeamPage {
        cache.putDocument(pageKey(page.teamId), TeamPage.serializer(), page)
        return page
    }

    /**
     * Used for the list writes; progress() reads through documentList with the element serializer
     * instead.
     */
    private val checksSerializer: KSerializer<List<ProgressCheck>> = ListSerializer(ProgressCheck.serializer())

    companion object {
        const val KEY = "team.page"

        // For example, pageKey(7) is "team.page.7".
        fun pageKey(teamId: Long) = "$KEY.$teamId"
        // For example, progressKey(7, 3) is "team.page.7.progress.3", which shares the team's page
        // key as a prefix.
        fun progressKey(teamId: Long, projectId: Long) = "$KEY.$teamId.progress.$projectId"
    }
}
