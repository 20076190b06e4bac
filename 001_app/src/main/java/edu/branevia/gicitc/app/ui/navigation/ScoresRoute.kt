/*
 * Serializable destination with no arguments; as a data object it equals only itself.
 */
package edu.branevia.gicitc.app.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object ScoresRoute
