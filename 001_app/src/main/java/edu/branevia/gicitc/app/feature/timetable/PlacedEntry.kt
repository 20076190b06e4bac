package edu.branevia.gicitc.app.feature.timetable

import edu.branevia.gicitc.app.data.api.TimetableEntry

/**
 * One class block placed on the grid: when it starts and ends (in minutes) and which overlap
 * [column] it sits in, out of [columns] side by side.
 */
data class PlacedEntry(
    val entry: TimetableEntry,
    val startMinutes: Int,
    val endMinutes: Int,
    val column: Int,
    val columns: Int,
)
