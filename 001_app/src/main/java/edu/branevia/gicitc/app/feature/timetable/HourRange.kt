package edu.branevia.gicitc.app.feature.timetable

/** The whole-hour range a class grid is drawn across. */
data class HourRange(val startHour: Int, val endHour: Int) {
    /**
     * For example, 8 to 18 gives 10 rows, with startMinutes 480.
     */
    val hours: Int get() = endHour - startHour
    val startMinutes: Int get() = startHour * 60
}
