package edu.branevia.gicitc.app.feature.auth

/**
 * Client-side check of the password length policy, applied where the password
 * is entered.
 */
object PasswordRules {
	const val MIN = 8
	const val MAX = 72

	/**
	 * Both bounds are inclusive, so 8 and 72 pass while 7 and 73 fail.
	 */
	fun isValid(password: String): Boolean = password.length in MIN..MAX
}
