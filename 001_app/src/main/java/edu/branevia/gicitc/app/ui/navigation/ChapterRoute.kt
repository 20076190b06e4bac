package edu.branevia.gicitc.app.ui.navigation

import kotlinx.serialization.Serializable

/** One chapter of a course. */
@Serializable
data class ChapterRoute(val slug: String, val number: Int)
