/*
 * Serializable event carrying one message string, which has no default and so must be present.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable data class ContestExamEvent(val message: String)
