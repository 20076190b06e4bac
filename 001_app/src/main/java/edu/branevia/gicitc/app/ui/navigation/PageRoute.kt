package edu.branevia.gicitc.app.ui.navigation

import kotlinx.serialization.Serializable

/** Page screen, identified by the page `slug`. */
@Serializable
data class PageRoute(val slug: String)
