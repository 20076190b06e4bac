/*
 * Serializable request body holding an optional logo URL and a remove flag that defaults to false.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class LogoRequest(val logoUrl: String? = null, val remove: Boolean = false)
