package edu.branevia.gicitc.app.feature.courses

import edu.branevia.gicitc.app.data.repo.DownloadItem

/** State for [OfflinePageViewModel]. */
data class OfflinePageState(
    val item: DownloadItem? = null,
    val url: String? = null,
    val loading: Boolean = true,
    val version: Int = 0,
    val updated: Boolean = false,
)
