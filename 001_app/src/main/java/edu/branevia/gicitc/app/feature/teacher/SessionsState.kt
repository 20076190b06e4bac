package edu.branevia.gicitc.app.feature.teacher

import edu.branevia.gicitc.app.data.api.SessionDto
import edu.branevia.gicitc.app.data.api.UiError
import kotlinx.datetime.LocalDate

/**
 * State for the Sessions tab. `sessions` is null until loaded; `loading` starts true.
 * `noted` holds the ids of sessions marked noted. `timeError` is kept separate from
 * the general `error`.
 */
data class SessionsState(
    val sessions: List<SessionDto>? = null,
    val date: LocalDate? = null,
    val loading: Boolean = true,
    val busy: Boolean = false,
    val error: UiError? = null,
    val noted: Set<String> = emptySet(),
    val timeError: UiError? = null,
)
