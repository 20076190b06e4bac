package edu.branevia.gicitc.app.ui.navigation

import kotlinx.serialization.Serializable

/** Admin: pamamahala ng mga account. */
@Serializable
data object AdminUsersRoute
