package edu.branevia.gicitc.app.ui.navigation

import kotlinx.serialization.Serializable

/** Isang kabanata. */
@Serializable
data class ChapterRoute(val slug: String, val number: Int)
