package edu.branevia.gicitc.app.feature.teacher

import edu.branevia.gicitc.app.data.api.SessionDto
import edu.branevia.gicitc.app.data.api.UiError

/**
 * Starts loading with no session, so editable stays false until a session that allows roll call
 * arrives.
 */
data class RollCallState(
    val session: SessionDto? = null,
    val draft: RollCallDraft? = null,
    val loading: Boolean = true,
    val error: UiError? = null,
    val saving: Boolean = false,
    val saveError: UiError? = null,
    val savedCount: Int? = null,
    /** Whether the session has been closed. */
    val closed: Boolean = false,
) {
    /** True while the session allows roll call and no save is in progress. */
    val editable: Boolean get() = session?.rollCallAllowed == true && !saving
}
