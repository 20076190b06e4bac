/*
 * Serializable value holding one Long, encoded under the property name examId.
 */
package edu.branevia.gicitc.app.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data class ExamDetailRoute(val examId: Long)
