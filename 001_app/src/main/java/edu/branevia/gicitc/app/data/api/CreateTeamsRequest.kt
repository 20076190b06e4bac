package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

// --- Team Management ---

@Serializable
data class CreateTeamsRequest(
    val title: String,
    val split: TeamSplit,
    val number: Int,
)
