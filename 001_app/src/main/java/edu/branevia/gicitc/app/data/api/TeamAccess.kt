/*
 * Serializable enum of four access levels, encoded by their constant names.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
enum class TeamAccess { TEACHER, MEMBER, CLASSMATE, PUBLIC }
