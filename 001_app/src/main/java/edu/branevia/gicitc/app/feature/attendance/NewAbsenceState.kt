package edu.branevia.gicitc.app.feature.attendance

import edu.branevia.gicitc.app.data.api.AbsenceRequest
import edu.branevia.gicitc.app.data.api.RequestableSession
import edu.branevia.gicitc.app.data.api.RequestableSessions
import edu.branevia.gicitc.app.data.api.UiError

/**
 * loading defaults to true because the view model starts a load on creation.
 */
data class NewAbsenceState(
    val sessions: RequestableSessions? = null,
    val loading: Boolean = true,
    val loadError: UiError? = null,
    val selected: Set<Long> = emptySet(),
    val reason: String = "",
    val sending: Boolean = false,
    val sendError: UiError? = null,
    val sent: List<AbsenceRequest>? = null,
) {
    /**
     * Sending needs at least one selected session and a non-blank reason.
     */
    val canSend: Boolean
        get() = selected.isNotEmpty() && reason.isNotBlank()
            && reason.trim().length <= 1000 && !sending

    /** True once 30 sessions are selected. */
    val full: Boolean get() = selected.size >= 30
}

/**
 * Flips [session] in the selection. Adding is a no-op when the session isn't requestable or 30 are
 * already selected; removing always works, so a full selection can shrink again.
 */
internal fun Set<Long>.toggleSession(session: RequestableSession): Set<Long> = when {
    session.sessionId in this -> this - session.sessionId
    !session.requestable || size >= 30 -> this
    else -> this + session.sessionId
}
