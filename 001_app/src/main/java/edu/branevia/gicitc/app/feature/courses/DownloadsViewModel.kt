/*
 * Exposes the repository's download list to a screen and deletes entries in the view model's
 * scope, ignoring failures other than cancellation.
 */
package edu.branevia.gicitc.app.feature.courses

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import edu.branevia.gicitc.app.data.repo.DownloadItem
import edu.branevia.gicitc.app.data.repo.DownloadRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** The student's offline downloads and a delete action. */
class DownloadsViewModel(private val downloads: DownloadRepository) : ViewModel() {
    /**
     * Null until the repository's first emission; collection continues for five seconds after the
     * last subscriber leaves.
     */
    val items: StateFlow<List<DownloadItem>?> =
        downloads.downloads()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    fun delete(id: String) {
        viewModelScope.launch {
            try {
                downloads.delete(id)
            } catch (e: CancellationException) {
                // Rethrown so that clearing the view model still stops the coroutine instead of
                // the generic catch swallowing it.
                throw e
            } catch (e: Exception) {
                // A failed delete is ignored.
            }
        }
    }
}
