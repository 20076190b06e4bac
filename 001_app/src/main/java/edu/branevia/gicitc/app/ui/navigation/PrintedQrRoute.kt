package edu.branevia.gicitc.app.ui.navigation

import kotlinx.serialization.Serializable

/**
 * QR code screen for the given [offeringId]. [sessionId] is optional and
 * defaults to null.
 */
@Serializable
data class PrintedQrRoute(
    val offeringId: Long,
    val sessionId: Long? = null,
)
