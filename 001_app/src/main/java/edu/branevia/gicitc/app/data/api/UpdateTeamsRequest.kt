/*
 * Serializable request body that carries a title and two flags: published and requestsOpen.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable data class UpdateTeamsRequest(
    val title: String, val published: Boolean, val requestsOpen: Boolean,
)
