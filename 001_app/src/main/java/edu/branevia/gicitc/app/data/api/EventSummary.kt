/*
 * Describes one event as a kotlinx-serializable data class; any field with a default takes that
 * value (null, 0, false or OTHER) when decoded input omits it, and both timestamps go through
 * InstantIsoSerializer.
 */
package edu.branevia.gicitc.app.data.api

import kotlin.time.Instant
import kotlinx.serialization.Serializable

/**
 * id, title, startsAt and endsAt have no defaults, so decoding fails when any of them is missing.
 */
@Serializable
data class EventSummary(
    val id: Long,
    val title: String,
    val summary: String? = null,
    val category: EventCategory = EventCategory.OTHER,
    @Serializable(with = InstantIsoSerializer::class)
    val startsAt: Instant,
    @Serializable(with = InstantIsoSerializer::class)
    val endsAt: Instant,
    val allDay: Boolean = false,
    val location: String? = null,
    val onlineUrl: String? = null,
    val imageUrl: String? = null,
    val capacity: Int? = null,
    val registeredCount: Int = 0,
    val registrationRequired: Boolean = false,
    val registrationOpen: Boolean = false,
    /** Caller's own RSVP on this event, or null if they haven't registered. */
    val myStatus: RegistrationStatus? = null
)
