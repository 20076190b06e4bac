/*
 * Two serializable exam attempt states, encoded by their names.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
enum class ExamAttemptStatus { IN_PROGRESS, SUBMITTED }
