/*
 * Holds a single Long exam id that kotlinx.serialization can encode and decode, compared by value.
 */
package edu.branevia.gicitc.app.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data class ExamPaperRoute(val examId: Long)
