/*
 * Holds serializable progress settings in which the weekday and model may be absent.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding omit any field.
 */
@Serializable
data class ProgressSettings(
    val weekday: Int? = null,
    val autoRelease: Boolean = false,
    val model: String? = null,
)
