package edu.branevia.gicitc.app.data.api

import kotlin.time.Instant
import kotlinx.serialization.Serializable

/** Dynamic QR / manual-code token. */
@Serializable
data class SessionToken(
    val token: String,
    val qrPayload: String,
    val code: String? = null,
    @Serializable(InstantIsoSerializer::class) val expiresAt: Instant,
    val rotateSeconds: Int = 15,
    @Serializable(InstantIsoSerializer::class) val closesAt: Instant? = null,
)
