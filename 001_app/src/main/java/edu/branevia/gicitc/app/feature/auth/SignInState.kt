/*
 * Sign-in screen state: busy, mapped error, empty-field flag and reset-sent notice.
 */
package edu.branevia.gicitc.app.feature.auth

import edu.branevia.gicitc.app.data.api.UiError

data class SignInState(
	val busy: Boolean = false,
	val error: UiError? = null,
	val missingFields: Boolean = false,
	val resetSent: Boolean = false,
)
