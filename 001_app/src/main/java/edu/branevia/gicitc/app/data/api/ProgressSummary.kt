/*
 * Serializable summary of one check's progress; only checkId is required, and any other field
 * missing from decoded input takes its default, so status starts at QUEUED.
 */
package edu.branevia.gicitc.app.data.api

import kotlin.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class ProgressSummary(
    val checkId: Long,
    val status: CheckStatus = CheckStatus.QUEUED,
    val progress: ProgressStatus? = null,
    val percentDone: Int? = null,
    @Serializable(InstantIsoSerializer::class)
    val checkedAt: Instant? = null,
    val released: Boolean = false,
)
