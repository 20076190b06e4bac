/*
 * Serializable route holding an optional token and code, each null when the caller omits it.
 */
package edu.branevia.gicitc.app.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data class CheckInRoute(val token: String? = null, val code: String? = null)
