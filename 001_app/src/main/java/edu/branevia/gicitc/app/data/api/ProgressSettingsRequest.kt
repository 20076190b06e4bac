/*
 * Kotlinx-serializable body holding a nullable weekday number and an auto-release flag.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ProgressSettingsRequest(
    val weekday: Int?,
    val autoRelease: Boolean
)
