package edu.branevia.gicitc.app.ui.navigation

import kotlinx.serialization.Serializable

/** PDF screen, identified by the id of a download. */
@Serializable
data class PdfRoute(val downloadId: String)
