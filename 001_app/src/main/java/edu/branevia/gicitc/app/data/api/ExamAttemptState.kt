/*
 * Holds one exam attempt's status and timestamps as a serializable value; every field has a
 * default, so fields missing from decoded input fall back.
 */
package edu.branevia.gicitc.app.data.api

import kotlin.time.Instant
import kotlinx.serialization.Serializable

/**
 * The three Instant fields are encoded by InstantIsoSerializer.
 */
@Serializable
data class ExamAttemptState(
    val id: Long = 0,
    val status: ExamAttemptStatus = ExamAttemptStatus.IN_PROGRESS,
    @Serializable(InstantIsoSerializer::class) val deadline: Instant? = null,
    @Serializable(InstantIsoSerializer::class) val submittedAt: Instant? = null,
    val submittedBy: String? = null,
    @Serializable(InstantIsoSerializer::class) val serverTime: Instant? = null,
)
