/*
 * Serializable settings for one notification category; only category is required, and omitted
 * fields fall back to their defaults.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class NotificationPreference(
    val category: String,
    val labelEn: String = "",
    val labelKm: String? = null,
    val push: Boolean = true,
    val email: Boolean = false
)
