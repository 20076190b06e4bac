/*
 * Holds one event decoded from serialized data, with every field except id, title, startsAt and
 * endsAt optional; InstantIsoSerializer handles the three time fields.
 */
package edu.branevia.gicitc.app.data.api

import kotlin.time.Instant
import kotlinx.serialization.Serializable

/**
 * When a key is missing, category falls back to OTHER, registeredCount to 0 and both registration
 * flags to false, while capacity, myStatus and waitlistPosition stay null.
 */
@Serializable
data class EventDetail(
    val id: Long,
    val title: String,
    val summary: String? = null,
    val category: EventCategory = EventCategory.OTHER,
    @Serializable(with = InstantIsoSerializer::class) val startsAt: Instant,
    @Serializable(with = InstantIsoSerializer::class) val endsAt: Instant,
    val allDay: Boolean = false,
    val location: String? = null,
    val onlineUrl: String? = null,
    val imageUrl: String? = null,
    val capacity: Int? = null,
    val registeredCount: Int = 0,
    val registrationRequired: Boolean = false,
    val registrationOpen: Boolean = false,
    val myStatus: RegistrationStatus? = null,
    val descriptionHtml: String? = null,
    val organizer: String? = null,
    @Serializable(with = InstantIsoSerializer::class) val registrationClosesAt: Instant? = null,
    val waitlistPosition: Int? = null,
)
