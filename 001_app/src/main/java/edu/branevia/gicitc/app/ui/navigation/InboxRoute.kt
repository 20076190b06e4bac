/*
 * Serializable inbox route whose single Boolean argument defaults to false when omitted.
 */
package edu.branevia.gicitc.app.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data class InboxRoute(val notifications: Boolean = false)
