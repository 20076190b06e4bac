package edu.branevia.gicitc.app.data.repo

import kotlin.time.Instant

/** One saved download. */
data class DownloadItem(
    val id: String,
    val title: String,
    val fileName: String,
    val localPath: String,
    val sizeBytes: Long,
    val courseSlug: String?,
    val downloadedAt: Instant,
) {
    /** Derived from the prefix of the item id. */
    val kind: DownloadKind
        get() = when {
            // Any id with neither prefix, including an empty id, falls through to PDF.
            id.startsWith("lab:") -> DownloadKind.LAB
            id.startsWith("slides:") -> DownloadKind.SLIDES
            else -> DownloadKind.PDF
        }
}
