package edu.branevia.gicitc.app.feature.attendance

import edu.branevia.gicitc.app.data.api.UiError

/** A passing notice about a request: a confirmation that it went through, or the failure. */
data class AbsenceNotice(
    val done: AbsenceDone? = null,
    val error: UiError? = null,
)
