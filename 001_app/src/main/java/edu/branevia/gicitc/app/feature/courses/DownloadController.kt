package edu.branevia.gicitc.app.feature.courses

import edu.branevia.gicitc.app.data.api.Chapter
import edu.branevia.gicitc.app.data.api.ErrorMapper
import edu.branevia.gicitc.app.data.api.Material
import edu.branevia.gicitc.app.data.api.UiError
import edu.branevia.gicitc.app.data.repo.ChapterPage
import edu.branevia.gicitc.app.data.repo.DownloadItem
import edu.branevia.gicitc.app.data.repo.DownloadRepository
import edu.branevia.gicitc.app.data.settings.UserPreferences
import edu.branevia.gicitc.app.platform.NetworkMonitor
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Shared helper behind the download buttons for chapters, materials and book pages.
 * Each running download is tracked in [progress] by its id; a null fraction means it has started
 * but reported no progress yet. Failures are exposed through [error]. The host screen decides what
 * to do with the stored item once the download lands, through the `then` callback.
 */
class DownloadController(
    private val downloads: DownloadRepository,
    private val network: NetworkMonitor,
    private val preferences: UserPreferences,
    private val scope: CoroutineScope,
) {
    private val _progress = MutableStateFlow<Map<String, Float?>>(emptyMap())
    val progress: StateFlow<Map<String, Float?>> = _progress.asStateFlow()

    private val _error = MutableStateFlow<UiError?>(null)
    val error: StateFlow<UiError?> = _error.asStateFlow()

    /** Set when a download is on a metered network and mobile-data downloads are off; cleared once acted on. */
    private val _pendingConfirmation = MutableStateFlow<(() -> Unit)?>(null)
    val pendingConfirmation: StateFlow<(() -> Unit)?> = _pendingConfirmation.asStateFlow()

    fun isDownloaded(id: String): Flow<Boolean> = downloads.download(id).map { it != null }

    fun downloadChapter(slug: String, chapter: Chapter, then: (storedId: String) -> Unit) =
        start(DownloadRepository.chapterId(slug, chapter.number), then) { report ->
            downloads.downloadChapter(slug, chapter, report)
        }

    fun downloadMaterial(slug: String?, material: Material, then: (storedId: String) -> Unit) =
        start(DownloadRepository.materialId(material.id), then) { report ->
            downloads.downloadMaterial(slug, material, report)
        }

    /**
     * Download one page of a book. This never asks for the mobile-data confirmation and reports no
     * progress fraction.
     */
    fun downloadPage(slug: String, chapter: Chapter, page: ChapterPage, then: (storedId: String) -> Unit = {}) =
        start(DownloadRepository.pageId(slug, chapter.number, page), then, askOnMobileData = false) {
            // The report callback is not passed on, so this entry stays null until it is removed.
            downloads.downloadPage(slug, chapter, page)
        }

    private fun start(
        id: String,
        then: (storedId: String) -> Unit,
        askOnMobileData: Boolean = true,
        fetch: suspend ((Float?) -> Unit) -> DownloadItem,
    ) {
        // A second call for an id that is already running is ignored. A call made while a
        // confirmation is still pending replaces the stored action, because nothing is tracked
        // yet.
        if (_progress.value.containsKey(id)) return
        // The null progress entry is added only when this runs. A download waiting for
        // confirmation therefore does not show as started.
        val run: () -> Unit = {
            _progress.update { it + (id to null) }
            scope.launch {
                // Cancellation is rethrown so the coroutine can stop; other failures become a UI error.
                val result = try {
                    // Each reported fraction overwrites the entry, so an entry of null becomes,
                    // for example, 0.4.
                    Result.success(fetch { fraction -> _progress.update { it + (id to fraction) } })
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Result.failure(e)
                }
                result.onSuccess { then(it.id) }
                result.exceptionOrNull()?.let { _error.value = ErrorMapper.map(it) }
                // The entry is removed only after `then` or the error has been handled. The id
                // stays busy until then.
                _progress.update { it - id }
            }
        }
        // The metered check and the preference are read once, when the download is requested.
        if (askOnMobileData && network.isMetered() && !preferences.downloadsOnMobileData.value) {
            _pendingConfirmation.value = run
        } else {
            run()
        }
    }

    /** Carry on with the pending download after the "mobile data" confirmation. */
    fun confirm() {
        // The stored action is invoked before it is cleared. It only marks progress and launches,
        // so it returns at once.
        _pendingConfirmation.value?.invoke()
        _pendingConfirmation.value = null
    }

    /** Cancel the pending download without starting it. */
    fun dismissConfirmation() {
        _pendingConfirmation.value = null
    }

    fun dismissError() {
        _error.value = null
    }
}
