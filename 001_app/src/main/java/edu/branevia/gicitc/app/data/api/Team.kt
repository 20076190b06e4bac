/*
 * Serializable team record; every field except id may be absent when decoding and falls back to
 * its default.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class Team(
    val id: Long,
    val name: String = "",
    val colour: Int = 0,
    val size: Int = 0,
    val members: List<TeamMember> = emptyList(),
    val logoUrl: String? = null
) {
    /**
     * Returns the first representative member, or null if there is none.
     */
    fun getRepresentative() = members.find { it.representative }
}
