/*
 * Serializable holiday entry for a day, with defaults so absent keys still decode.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class DayHoliday(
    val title: String = "",
    val titleKm: String? = null,
    val type: HolidayType? = null,
)
