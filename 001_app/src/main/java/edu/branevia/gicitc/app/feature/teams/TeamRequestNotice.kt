package edu.branevia.gicitc.app.feature.teams

import edu.branevia.gicitc.app.data.api.UiError

/**
 * Outcome notice for a team request: whether it was [sent] or [cancelled], with an optional [error].
 */
data class TeamRequestNotice(
    val sent: Boolean = false,
    val cancelled: Boolean = false,
    val error: UiError? = null,
)
