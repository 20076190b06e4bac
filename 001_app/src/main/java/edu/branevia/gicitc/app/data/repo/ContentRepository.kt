package edu.branevia.gicitc.app.data.repo

import edu.branevia.gicitc.app.core.Platform
import edu.branevia.gicitc.app.data.api.GicitcApi
import edu.branevia.gicitc.app.data.api.Paged
import edu.branevia.gicitc.app.data.api.ReleaseNotesDto
import edu.branevia.gicitc.app.data.api.Resource
import edu.branevia.gicitc.app.data.api.SearchHit
import edu.branevia.gicitc.app.data.api.SitePage
import edu.branevia.gicitc.app.data.cache.CacheStore
import edu.branevia.gicitc.app.data.cache.Cached

import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.builtins.ListSerializer

/** Reference content: read from the cache, refreshed from the API on demand. */
class ContentRepository(
    private val api: GicitcApi,
    private val cache: CacheStore,
) {
    // Resources list, cached under a fixed key.
    fun resources(): Flow<Cached<List<Resource>>?> =
        cache.documentList(KEY_RESOURCES, Resource.serializer())

    /**
     * The API call runs before the write, so a failed fetch throws and leaves the cached list
     * untouched.
     */
    suspend fun refreshResources() {
        cache.putDocument(KEY_RESOURCES, ListSerializer(Resource.serializer()), api.resources())
    }

    // CMS pages, cached by slug.
    fun page(slug: String): Flow<Cached<SitePage>?> =
        cache.document(pageKey(slug), SitePage.serializer())

    /**
     * A failed fetch throws before the write, keeping the previously cached page for this slug.
     */
    suspend fun refreshPage(slug: String) {
        cache.putDocument(pageKey(slug), SitePage.serializer(), api.page(slug))
    }

    // Release notes for the given platform, cached under a fixed key.
    fun releaseNotes(): Flow<Cached<ReleaseNotesDto>?> =
        cache.document(KEY_RELEASE_NOTES, ReleaseNotesDto.serializer())

    /**
     * Notes for every platform share one key, so each refresh replaces whatever platform was
     * cached before.
     */
    suspend fun refreshReleaseNotes(platform: Platform) {
        cache.putDocument(
            KEY_RELEASE_NOTES, ReleaseNotesDto.serializer(), api.releaseNotes(platform.header),
        )
    }

    // Search results go straight to the API and are not cached.
    suspend fun search(query: String, type: String?, page: Int): Paged<SearchHit> =
        api.search(query.trim(), type, page)

    /**
     * Slug "about" is stored under "page.about".
     */
    private fun pageKey(slug: String): String = "page.$slug"

    private companion object {
        const val KEY_RESOURCES = "resources"
        const val KEY_RELEASE_NOTES = "release-notes"
    }
}
