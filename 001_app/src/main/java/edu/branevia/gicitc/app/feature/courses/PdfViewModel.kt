package edu.branevia.gicitc.app.feature.courses

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import edu.branevia.gicitc.app.data.repo.DownloadItem
import edu.branevia.gicitc.app.data.repo.DownloadRepository
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/** One downloaded PDF for the viewer screen. */
class PdfViewModel(id: String, downloads: DownloadRepository) : ViewModel() {
    /**
     * Loading until the catalogue first answers, so the screen tells "not read yet" apart from
     * "not downloaded" (a null value once loading is false).
     */
    val item: StateFlow<Loaded<DownloadItem?>> =
        downloads.download(id).map { Loaded(it) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), Loaded(null, loading = true))
}
