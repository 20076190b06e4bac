/*
 * Serializable enum of the two class-note roles, teacher and student.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
enum class ClassNoteRole { TEACHER, STUDENT }
