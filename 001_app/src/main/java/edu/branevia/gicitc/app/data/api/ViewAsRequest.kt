/*
 * Serializable request body that holds a single device id, which may be null.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ViewAsRequest(val deviceId: String?)
