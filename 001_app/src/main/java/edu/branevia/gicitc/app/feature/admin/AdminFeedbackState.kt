/*
 * Immutable state for an admin feedback screen, pairing a status filter with a paged list and two
 * separate error slots.
 */
package edu.branevia.gicitc.app.feature.admin

import edu.branevia.gicitc.app.data.api.FeedbackItem
import edu.branevia.gicitc.app.data.api.FeedbackStatus
import edu.branevia.gicitc.app.data.api.UiError

/**
 * Defaults filter to NEW with an empty list and no errors; status is nullable.
 */
data class AdminFeedbackState(
    val status: FeedbackStatus? = FeedbackStatus.NEW,
    val list: PagedList<FeedbackItem> = PagedList(),
    val actionError: UiError? = null,
    val switchError: UiError? = null,
)
