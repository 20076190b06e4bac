/*
 * Session is either loading, signed out with a SignOutReason, or signed in with its user.
 */
package edu.branevia.gicitc.app.data.auth

import edu.branevia.gicitc.app.data.api.UserDto

sealed interface SessionState {
    data object Loading : SessionState

    /**
     * Reason defaults to NONE when none is given.
     */
    data class SignedOut(val reason: SignOutReason = SignOutReason.NONE) : SessionState

    data class SignedIn(val user: UserDto) : SessionState
}
