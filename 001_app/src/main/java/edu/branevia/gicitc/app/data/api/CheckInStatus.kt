/*
 * Serializable enum of the two values CheckInResult.status can hold.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
enum class CheckInStatus { PRESENT, LATE }
