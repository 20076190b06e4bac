/*
 * Holds one notification for serialization, with createdAt handled by InstantIsoSerializer.
 */
package edu.branevia.gicitc.app.data.api

import kotlin.time.Instant
import kotlinx.serialization.Serializable

/**
 * Absent category, body, link or read decode as empty, null, null and false.
 */
@Serializable
data class AppNotification(
    val id: Long,
    val category: String = "",
    val title: String,
    val body: String? = null,
    val link: String? = null,
    @Serializable(with = InstantIsoSerializer::class) val createdAt: Instant,
    val read: Boolean = false,
)
