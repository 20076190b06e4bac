/*
 * Serializable enum naming the three ways a check-in can be made.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
enum class CheckInMethod { QR, CODE, MANUAL }
