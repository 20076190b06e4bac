package edu.branevia.gicitc.app.data.repo

import edu.branevia.gicitc.app.data.api.CheckInResult
import edu.branevia.gicitc.app.data.api.UiError

/**
 * Everything a check-in attempt can end as, modelled so the UI renders it
 * directly rather than interpreting exceptions. Sealed so the presentation layer is
 * forced to handle each case.
 */
sealed interface CheckInOutcome {
    /** A definitive backend verdict — accepted or rejected with a reason. */
    data class Done(val result: CheckInResult) : CheckInOutcome

    /**
     * LOCATION_REQUIRED was returned while no location was sent — the caller must
     * obtain a location and call again. Distinct from [NetworkFailed].
     */
    data object LocationRequired : CheckInOutcome

    /** The retry window elapsed without a definitive answer — offer "Try again". */
    data object NetworkFailed : CheckInOutcome

    /** A non-retryable API failure. */
    data class Failed(val error: UiError) : CheckInOutcome
}
