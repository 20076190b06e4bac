package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

/** Labs with submissions waiting to be marked, and how many wait in all. */
@Serializable
data class UnmarkedLabs(
    val labs: List<LabToMark> = emptyList(),
    val totalWaiting: Int = 0,
)
