/*
 * Serializable body holding a single enabled flag, which must be present to decode because it has
 * no default.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class PrintedQrUpdate(
    val enabled: Boolean,
)
