package edu.branevia.gicitc.app.feature.attendance

import edu.branevia.gicitc.app.data.api.CheckInResult
import edu.branevia.gicitc.app.data.api.UiError

/**
 * State of the check-in flow.
 */
sealed interface CheckInUiState {
    /**
     * Check-in request in flight; [attempt] numbers the current submission.
     */
    data class Sending(val attempt: Int) : CheckInUiState

    /**
     * Location-permission explanation is shown.
     */
    data object LocationExplanation : CheckInUiState

    /**
     * Current location request in flight.
     */
    data object Locating : CheckInUiState

    /**
     * No location could be obtained.
     */
    data object LocationUnavailable : CheckInUiState

    /**
     * A check-in response arrived and [result] holds it, unlike [NetworkFailed], where no response
     * came back at all.
     */
    data class Result(val result: CheckInResult) : CheckInUiState

    /** No response received at all. */
    data object NetworkFailed : CheckInUiState

    /**
     * Check-in failed with [error].
     */
    data class Failed(val error: UiError) : CheckInUiState
}
