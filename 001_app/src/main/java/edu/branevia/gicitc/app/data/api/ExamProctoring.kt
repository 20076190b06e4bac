/*
 * Serializable enum with two proctoring modes, NONE and STANDARD, encoded by constant name.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
enum class ExamProctoring { NONE, STANDARD }
