/*
 * Kotlinx-serializable enum of five states, encoded by their constant names by default.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
enum class ProgressStatus {
    AHEAD,
    ON_TRACK,
    AT_RISK,
    BEHIND,
    NO_PLAN
}
