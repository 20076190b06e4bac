/*
 * Serializable record for one date, with its weekday number, its entries (empty by default) and a
 * holiday that defaults to null when none is given.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.datetime.LocalDate
import kotlinx.serialization.Serializable

@Serializable
data class TimetableDay(
    val date: LocalDate,

    val dayOfWeek: Int,

    val entries: List<TimetableEntry> = emptyList(),

    val holiday: DayHoliday? = null,
)
