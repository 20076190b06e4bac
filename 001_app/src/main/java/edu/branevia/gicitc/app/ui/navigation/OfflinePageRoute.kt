/*
 * Declares a serializable value holding one required String, downloadId, with no default.
 */
package edu.branevia.gicitc.app.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data class OfflinePageRoute(val downloadId: String)
