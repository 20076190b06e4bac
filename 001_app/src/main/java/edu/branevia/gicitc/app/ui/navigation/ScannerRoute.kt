/*
 * Serializable destination with no arguments, so its single data-object instance serves every use.
 */
package edu.branevia.gicitc.app.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object ScannerRoute
