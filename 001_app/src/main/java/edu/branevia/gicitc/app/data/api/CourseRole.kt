/*
 * Three course roles, which kotlinx serialization encodes by their constant names by default.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable enum class CourseRole { STUDENT, TEACHER, ASSISTANT }
