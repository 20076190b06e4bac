package edu.branevia.gicitc.app.feature.courses

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import edu.branevia.gicitc.app.data.repo.DownloadRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Host for one saved offline page.
 *
 * On load it installs the page assets, resolves the saved file URL, and then refreshes the page
 * in the background. When the refresh reports a change, the state flags [OfflinePageState.updated]
 * rather than switching on its own; [showUpdate] then bumps [OfflinePageState.version].
 */
class OfflinePageViewModel(
    private val id: String,
    private val downloads: DownloadRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(OfflinePageState())
    /** @return UI state for the host screen. */
    val state: StateFlow<OfflinePageState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            val current = downloads.download(id).first()
            if (current == null) {
                // Nothing is saved under this id, so loading ends with no item and no URL.
                _state.value = OfflinePageState(loading = false)
                return@launch
            }
            // Asset install failures are ignored; cancellation still propagates.
            try {
                // Runs before the URL is set, so the page is only loaded after the install attempt
                // has finished.
                downloads.installPageAssets()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
            }
            _state.value = OfflinePageState(
                item = current,
                url = downloads.savedPageUrl(id),
                loading = false,
            )

            // background refresh. Re-read the item only if the page actually changed.
            val changed = try {
                downloads.refreshPage(id)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed refresh counts as no change, so the saved page stays shown.
                false
            }
            if (changed) {
                _state.update {
                    // A null re-read, such as after the download was deleted meanwhile, keeps the
                    // item already shown while the flag is still raised.
                    it.copy(item = downloads.download(id).first() ?: it.item, updated = true)
                }
            }
        }
    }

    /** Show the updated page. Clears the update flag and bumps the version. */
    fun showUpdate() = _state.update { it.copy(version = it.version + 1, updated = false) }

    /** Delete this download, then leave the screen via [then]. */
    fun delete(then: () -> Unit) {
        viewModelScope.launch {
            try {
                downloads.delete(id)
                // Only a delete that went through leaves the screen; after a failed one the page
                // and its download stay.
                then()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
            }
        }
    }
}
