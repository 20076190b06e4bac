package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

// Team models.
@Serializable
data class TeamMember(
    val userId: Long,
    val name: String = "",
    val studentId: String? = null,
    val representative: Boolean = false,
    val absent: Boolean? = null,
    val requestedChange: Boolean? = null,
    val me: Boolean = false,
)
