/*
 * Serializable causes covering code validity, session state and enrollment.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

/** Why a check-in was rejected. */
@Serializable
enum class CheckInReason {
    INVALID_CODE, CODE_EXPIRED, SESSION_CLOSED, NOT_ENROLLED,
    /**
     * Device, location and duplicate check-in failures.
     */
    NO_DEVICE, WRONG_DEVICE, LOCATION_REQUIRED, OUTSIDE_AREA, ALREADY_CHECKED_IN,
}
