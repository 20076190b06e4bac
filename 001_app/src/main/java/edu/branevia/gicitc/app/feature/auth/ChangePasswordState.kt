/*
 * Change-password screen state: saving in progress, a mapped error, or finished.
 */
package edu.branevia.gicitc.app.feature.auth

import edu.branevia.gicitc.app.data.api.UiError

data class ChangePasswordState(
	val busy: Boolean = false,
	val error: UiError? = null,
	val done: Boolean = false,
)
