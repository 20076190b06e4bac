package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable
import kotlin.time.Instant

@Serializable
data class ExamEventReport(
    val attemptId: Long,
    val kind: ExamEventKind,
    @Serializable(with = InstantIsoSerializer::class)
    val at: Instant,
    val question: Int? = null,
    val detail: String? = null,
    val score: Double? = null,
    val photo: String? = null,
) {
    /** Whether both reports describe the same event: same attempt, kind and time. */
    fun sameEvent(other: ExamEventReport): Boolean =
        attemptId == other.attemptId && kind == other.kind && at == other.at
}
