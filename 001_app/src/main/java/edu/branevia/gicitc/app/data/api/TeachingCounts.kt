/*
 * Serializable teaching counts; every field defaults to zero, so keys missing from decoded input
 * read as zero.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class TeachingCounts(
    val held: Int = 0,
    val extra: Int = 0,
    val notHeld: Int = 0,
    val cancelled: Int = 0,
    val missed: Int = 0,
    val upcoming: Int = 0,
    val total: Int = 0,
)
