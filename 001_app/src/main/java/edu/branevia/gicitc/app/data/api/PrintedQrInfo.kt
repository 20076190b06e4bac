/*
 * Serializable record of a printed QR code for one offering; updatedAt is converted by
 * InstantIsoSerializer rather than the default Instant encoding.
 */
package edu.branevia.gicitc.app.data.api

import kotlin.time.Instant
import kotlinx.serialization.Serializable

/**
 * Only offeringId is required, so input without the other keys still decodes, using their
 * defaults.
 */
@Serializable
data class PrintedQrInfo(
    val offeringId: Long,
    val courseCode: String = "",
    val courseTitle: String = "",
    val groupName: String? = null,
    val enabled: Boolean = false,
    val version: Int = 0,
    val qrPayload: String? = null,
    @Serializable(with = InstantIsoSerializer::class)
    val updatedAt: Instant? = null,
)
