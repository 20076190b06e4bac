/*
 * Enumerates the overall rank outcomes, serialized by their constant names.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
enum class OverallRankStatus { RANKED, NO_AVERAGE, EXCHANGE_STUDENT, NO_GROUP }
