package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

/** The server's error body: a machine [code] (see ApiCodes), a readable [detail] and field [errors]. */
@Serializable
data class Problem(
    val code: String? = null,
    val detail: String? = null,
    val errors: List<FieldError>? = null,
    val title: String? = null,
    val status: Int? = null,
)
