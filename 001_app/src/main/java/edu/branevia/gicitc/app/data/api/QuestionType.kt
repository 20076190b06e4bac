/*
 * Three serializable question kinds, encoded by their constant names since none carry SerialName.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
enum class QuestionType { SINGLE, MULTIPLE, TRUE_FALSE }
