package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

/** Session counts of one offering or a whole term; absent fields decode as zero. */
@Serializable
data class SessionCounts(
    val held: Int = 0,
    val extra: Int = 0,
    val notHeld: Int = 0,
    val cancelled: Int = 0,
    val missed: Int = 0,
    val upcoming: Int = 0,
    val total: Int = 0,
)
