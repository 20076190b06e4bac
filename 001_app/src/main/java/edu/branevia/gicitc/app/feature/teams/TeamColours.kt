package edu.branevia.gicitc.app.feature.teams

import androidx.compose.ui.graphics.Color

/**
 * Header tint for a team column and the content colour drawn on top of it.
 */
data class TeamColours(
    val header: Color,
    val onHeader: Color,
)
