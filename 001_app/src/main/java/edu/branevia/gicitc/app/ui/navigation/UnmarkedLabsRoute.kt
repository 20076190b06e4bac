package edu.branevia.gicitc.app.ui.navigation

import kotlinx.serialization.Serializable

/** A teacher's labs still waiting for their marks. */
@Serializable
data object UnmarkedLabsRoute
