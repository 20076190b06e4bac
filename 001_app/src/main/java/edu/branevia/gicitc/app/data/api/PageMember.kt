/*
 * Holds one member record for kotlinx serialization, where only userId must be present in the
 * input.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

/**
 * When absent from the input, name fields decode as empty strings, nameKm and studentId as null,
 * and flags as false.
 */
@Serializable
data class PageMember(
    val userId: Long,
    val name: String = "",
    val nameEn: String = "",
    val nameKm: String? = null,
    val studentId: String? = null,
    val representative: Boolean = false,
    val me: Boolean = false,
)
