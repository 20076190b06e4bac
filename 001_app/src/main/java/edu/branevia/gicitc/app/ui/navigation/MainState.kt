package edu.branevia.gicitc.app.ui.navigation

import edu.branevia.gicitc.app.data.api.UserDto
import edu.branevia.gicitc.app.data.auth.isTeacher

/**
 * What the main screen's frame shows: who is signed in (null for a visitor), the dot on More for
 * unread mail and the count on the sessions tab for absence requests waiting for a decision.
 */
data class MainState(
    val user: UserDto? = null,
    val unread: Int = 0,
    val pendingRequests: Int = 0,
) {
    /** Teachers (and admins) get the sessions tab where everyone else gets the scanner. */
    fun isTeacher(): Boolean = user?.isTeacher == true
}
