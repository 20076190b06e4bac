package edu.branevia.gicitc.app.ui.navigation

import kotlinx.serialization.Serializable

/** Changing one's own password. */
@Serializable
data object ChangePasswordRoute
