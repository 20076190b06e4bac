/*
 * Serializable pairing of a field name with a message; both have defaults, so decoding still
 * succeeds when either key is missing.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class FieldError(val field: String = "", val message: String = "")
