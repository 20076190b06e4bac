/*
 * Serializable payload carrying one required about string, read and written by
 * kotlinx.serialization.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class AboutRequest(
    val about: String,
)
