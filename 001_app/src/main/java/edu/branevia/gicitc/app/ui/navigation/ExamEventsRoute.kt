/*
 * Serializable value holding one exam id, with equality and copy generated from that id.
 */
package edu.branevia.gicitc.app.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data class ExamEventsRoute(val examId: Long)
