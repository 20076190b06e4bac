/*
 * Five serializable exam states, encoded by their declared constant names.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
enum class ExamStatus { UPCOMING, OPEN, IN_PROGRESS, SUBMITTED, MISSED }
