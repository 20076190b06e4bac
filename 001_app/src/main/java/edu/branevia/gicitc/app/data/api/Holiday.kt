/*
 * Serializable dated holiday; a missing title decodes as empty, and a missing titleKm or type as
 * null.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.datetime.LocalDate
import kotlinx.serialization.Serializable

@Serializable
data class Holiday(
    val date: LocalDate,
    val title: String = "",
    val titleKm: String? = null,
    val type: HolidayType? = null,
) {
    /**
     * Builds a new DayHoliday on each access, without the date.
     */
    val asDayHoliday: DayHoliday get() = DayHoliday(title, titleKm, type)
}
