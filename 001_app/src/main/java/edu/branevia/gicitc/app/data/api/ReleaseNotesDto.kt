/*
 * Serializable holder pairing an optional platform name with its release notes.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

/**
 * Absent fields decode to their defaults: null platform, empty releases.
 */
@Serializable
data class ReleaseNotesDto(
    val platform: String? = null,
    val releases: List<ReleaseNote> = emptyList(),
)
