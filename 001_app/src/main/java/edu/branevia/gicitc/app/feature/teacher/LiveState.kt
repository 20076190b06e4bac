package edu.branevia.gicitc.app.feature.teacher

import edu.branevia.gicitc.app.data.api.LiveSession
import edu.branevia.gicitc.app.data.api.UiError

/** Live room screen state: the live session, error, busy flag, and closed marker. */
data class LiveState(
    val live: LiveSession? = null,
    val error: UiError? = null,
    val busy: Boolean = false,
    val closed: Boolean = false,
)
