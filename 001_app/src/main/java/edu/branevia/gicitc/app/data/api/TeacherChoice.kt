/*
 * Serializable record of a required Long id and a name; name has a default, so input may omit it.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class TeacherChoice(
    val id: Long,
    val name: String = "",
)
