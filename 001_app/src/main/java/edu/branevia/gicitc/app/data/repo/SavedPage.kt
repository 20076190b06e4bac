package edu.branevia.gicitc.app.data.repo

import kotlinx.serialization.Serializable

// A chapter page saved locally, together with the URL it was fetched from
// and the ETag it was served with, if any.
@Serializable
internal data class SavedPage(
    val courseSlug: String,
    val chapter: Int,
    val page: ChapterPage,
    val url: String,
    val etag: String?,
)
