package edu.branevia.gicitc.app.feature.attendance

/**
 * Optional raw entry arguments for check-in: a token and/or a code.
 */
data class CheckInArgs(
    val token: String?,
    val code: String?,
)
