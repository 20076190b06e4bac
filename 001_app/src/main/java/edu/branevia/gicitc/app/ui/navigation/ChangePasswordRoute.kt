package edu.branevia.gicitc.app.ui.navigation

import kotlinx.serialization.Serializable

/** Pagpalit ng sariling password. */
@Serializable
data object ChangePasswordRoute
