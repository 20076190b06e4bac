package edu.branevia.gicitc.app.ui.navigation

import kotlinx.serialization.Serializable

/** The More tab: secondary destinations, the account and the legal pages. */
@Serializable
data object MoreRoute
