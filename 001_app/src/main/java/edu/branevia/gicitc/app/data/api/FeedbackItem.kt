/*
 * Holds one feedback entry as a kotlinx.serialization data class, with createdAt decoded through
 * InstantIsoSerializer.
 */
package edu.branevia.gicitc.app.data.api

import kotlin.time.Instant
import kotlinx.serialization.Serializable

/**
 * Only id lacks a default, so any other missing key decodes to its default value, such as userId 0
 * or a null createdAt.
 */
@Serializable
data class FeedbackItem(
    val id: Long,
    val kind: FeedbackKind = FeedbackKind.FEEDBACK,
    val message: String = "",
    val status: FeedbackStatus = FeedbackStatus.NEW,
    @Serializable(with = InstantIsoSerializer::class) val createdAt: Instant? = null,
    val appVersion: String? = null,
    val platform: String? = null,
    val deviceModel: String? = null,
    val userId: Long = 0,
    val userName: String = "",
    val userEmail: String = "",
    val userRole: Role? = null,
)
