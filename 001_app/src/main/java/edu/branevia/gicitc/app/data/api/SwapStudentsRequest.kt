/*
 * Serializable payload with two required Long fields, studentA and studentB; decoding fails if
 * either is absent.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class SwapStudentsRequest(
    val studentA: Long,
    val studentB: Long,
)
