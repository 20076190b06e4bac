package edu.branevia.gicitc.app.data.db

/**
 * A downloaded document. The file itself lives on disk at [localPath];
 * this row holds its metadata.
 */
data class Download(
    val id: String,
    val title: String,
    val fileName: String,
    val localPath: String,
    val sizeBytes: Long,
    val courseSlug: String?,
    val downloadedAt: Long,
)
