package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

/**
 * Request body naming the student user to set as representative.
 */
@Serializable
data class SetRepresentativeRequest(
    val studentUserId: Long,
)
