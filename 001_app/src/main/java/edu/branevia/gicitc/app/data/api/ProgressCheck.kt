/*
 * Holds one progress check as a serializable record: its queue status, progress estimate, summary
 * lists, test results, commit details and timestamps, which are converted by InstantIsoSerializer.
 */
package edu.branevia.gicitc.app.data.api

import kotlin.time.Instant
import kotlinx.serialization.Serializable

/**
 * Only id has no default, so decoding needs just id. Any absent field takes its default: status
 * QUEUED, lists empty, released false and the rest null.
 */
@Serializable
data class ProgressCheck(
    val id: Long,
    val source: String = "",
    val status: CheckStatus = CheckStatus.QUEUED,
    val progress: ProgressStatus? = null,
    val percentDone: Int? = null,
    val summary: String? = null,
    val done: List<String> = emptyList(),
    val behind: List<String> = emptyList(),
    val risks: List<String> = emptyList(),
    val nextSteps: List<String> = emptyList(),
    val planFile: String? = null,
    val testsRan: Boolean? = null,
    val testsPassed: Boolean? = null,
    val testsSummary: String? = null,
    val repository: String? = null,
    val commit: String? = null,
    val commits: List<ProgressCommit>? = null,
    @Serializable(with = InstantIsoSerializer::class)
    val createdAt: Instant? = null,
    @Serializable(with = InstantIsoSerializer::class)
    val finishedAt: Instant? = null,
    val released: Boolean = false,
    val error: String? = null,
    val model: String? = null,
)
