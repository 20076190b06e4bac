package edu.branevia.gicitc.app.platform

import kotlin.time.Instant

/** One entry going into the user's calendar. */
data class CalendarEntry(
    val title: String,
    val description: String?,
    val location: String?,
    val start: Instant,
    val end: Instant,
    val allDay: Boolean,
)
