/*
 * Serializable record of one material; only id, title and url must be present when decoding, and
 * other fields fall back to their defaults.
 */
package edu.branevia.gicitc.app.data.api

import kotlin.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class Material(
    val id: Long,
    val title: String,
    val description: String? = null,
    val kind: LinkKind = LinkKind.LINK,
    val fileName: String? = null,
    val size: Long? = null,
    val contentType: String? = null,
    val url: String,
    val chapterNumber: Int? = null,
    val visibility: String? = null,
    @Serializable(with = InstantIsoSerializer::class)
    val publishedAt: Instant? = null,
) {
    /**
     * True only for FILE kind when contentType contains "pdf" or fileName ends in ".pdf", ignoring
     * case; a FILE named "Notes.PDF" with null contentType counts, but a LINK to a .pdf does not.
     */
    val isPdf: Boolean
        get() = kind == LinkKind.FILE && (
            contentType?.contains("pdf", ignoreCase = true) == true ||
                fileName?.endsWith(".pdf", ignoreCase = true) == true
            )
}
