package edu.branevia.gicitc.app.feature.timetable

import edu.branevia.gicitc.app.data.api.TimetableDay
import edu.branevia.gicitc.app.data.api.TimetableEntry

/**
 * Geometry for the time-grid week view: entries are absolutely positioned on an hour scale,
 * and entries that overlap in a day are placed into lanes of their own instead of stacking
 * and hiding one behind another.
 *
 * Pure functions, no Compose.
 */
object TimetableLayout {
    /** Default scale window 07:00–17:00; widened to fit the given days (see [hourRange]). */
    const val DEFAULT_START_HOUR = 7
    const val DEFAULT_END_HOUR = 17

    /** "HH:MM" -> minutes since midnight; null for blank or malformed input. */
    fun minutes(time: String): Int? {
        val parts = time.trim().split(':')
        if (parts.size < 2) return null
        val h = parts[0].toIntOrNull() ?: return null
        val m = parts[1].toIntOrNull() ?: return null
        // Accepts 24:00 (1440) but rejects 24:01.
        return if (h in 0..24 && m in 0..59 && h * 60 + m <= 1440) h * 60 + m else null
    }

    /**
     * The visible scale window: at least 07:00–17:00, widened so no entry renders above or
     * below the grid.
     */
    fun hourRange(days: List<TimetableDay>): HourRange {
        val entries = days.flatMap { it.entries }
        val starts = entries.mapNotNull { minutes(it.startTime) }
        val ends = entries.mapNotNull { minutes(it.endTime) ?: minutes(it.startTime)?.plus(MIN_DURATION_MINUTES) }
        val first = starts.minOrNull()?.let { it / 60 } ?: DEFAULT_START_HOUR
        // Rounds up to a whole hour: an end at 17:10 (1030) gives 18.
        val last = ends.maxOrNull()?.let { (it + 59) / 60 } ?: DEFAULT_END_HOUR
        val startHour = minOf(first, DEFAULT_START_HOUR).coerceIn(0, 23)
        val endHour = maxOf(last, DEFAULT_END_HOUR).coerceIn(1, 24)
        return HourRange(startHour, endHour)
    }

    /** Vertical pixel offset of [minutes] within a scale running at [hourHeight] per hour. */
    fun offset(minutes: Int, range: HourRange, hourHeight: Float): Float =
        (minutes - range.startMinutes) / 60f * hourHeight

    fun blockTop(entry: PlacedEntry, range: HourRange, hourHeight: Float): Float =
        offset(entry.startMinutes, range, hourHeight)

    fun blockHeight(entry: PlacedEntry, hourHeight: Float): Float =
        (entry.endMinutes - entry.startMinutes) / 60f * hourHeight

    /** Shortest block length; also the assumed length of entries without a usable end time. */
    const val MIN_DURATION_MINUTES = 20

    /**
     * Assigns lanes so entries that overlap in time never share one. Entries are sorted by
     * start; they chain into a cluster while they overlap it, and each cluster assigns its own
     * lanes greedily (first lane free by then).
     */
    fun place(entries: List<TimetableEntry>): List<PlacedEntry> {
        data class Timed(val entry: TimetableEntry, val start: Int, val end: Int)

        val timed = entries
            .mapNotNull { entry ->
                val start = minutes(entry.startTime) ?: return@mapNotNull null
                // Missing, malformed or non-positive spans become 20 minutes; shorter spans are
                // stretched to 20.
                val end = (minutes(entry.endTime)?.takeIf { it > start }
                    ?: (start + MIN_DURATION_MINUTES)).coerceAtLeast(start + MIN_DURATION_MINUTES)
                // Capped at midnight: a 23:50 start gives 1430..1440, a 10-minute block.
                Timed(entry, start, minOf(end, 24 * 60))
            }
            .sortedWith(compareBy({ it.start }, { it.end }))

        val result = mutableListOf<PlacedEntry>()
        val cluster = mutableListOf<Pair<Timed, Int>>()
        val laneEnds = mutableListOf<Int>()
        var clusterEnd = Int.MIN_VALUE

        fun flush() {
            // Every entry in a cluster gets the same lane count, so overlapping blocks share the
            // column width evenly.
            val lanes = laneEnds.size
            cluster.forEach { (timed, lane) ->
                result += PlacedEntry(timed.entry, timed.start, timed.end, lane, lanes)
            }
            cluster.clear()
            laneEnds.clear()
        }

        for (item in timed) {
            // Touching entries (one ends exactly when the next starts) do not overlap, so they
            // start a new cluster with fresh lanes.
            if (cluster.isNotEmpty() && item.start >= clusterEnd) flush()
            // A lane is reusable once its last entry has ended by this start; otherwise a new lane
            // is appended, its placeholder end overwritten just below.
            val lane = laneEnds.indexOfFirst { it <= item.start }.let {
                if (it >= 0) it else laneEnds.size.also { laneEnds.add(0) }
            }
            laneEnds[lane] = item.end
            cluster += item to lane
            // The first entry of a cluster resets the end left over from the previous cluster.
            clusterEnd = if (cluster.size == 1) item.end else maxOf(clusterEnd, item.end)
        }
        if (cluster.isNotEmpty()) flush()
        return result
    }
}
