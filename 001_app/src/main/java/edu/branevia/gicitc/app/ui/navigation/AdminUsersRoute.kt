package edu.branevia.gicitc.app.ui.navigation

import kotlinx.serialization.Serializable

/** Admin: managing the accounts. */
@Serializable
data object AdminUsersRoute
