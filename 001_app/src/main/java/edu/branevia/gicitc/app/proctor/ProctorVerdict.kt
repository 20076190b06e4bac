package edu.branevia.gicitc.app.proctor

import edu.branevia.gicitc.app.data.api.ExamEventKind
import kotlin.time.Duration

/** What one picture turned up, and what the caller should do about it. */
data class ProctorVerdict(
    val flags: List<ProctorFlag>,
    /** The first serious problem seen in this picture, if any. */
    val warning: ExamEventKind?,
    val next: Duration,
)
