/*
 * Serializable enum of five check states, encoded by constant name.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
enum class CheckStatus { QUEUED, CLAIMED, DONE, FAILED, CANCELLED }
