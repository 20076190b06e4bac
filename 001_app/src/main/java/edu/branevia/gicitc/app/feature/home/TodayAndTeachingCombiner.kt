/*
 * Passes the cached today and teaching lists through unchanged and pairs them with the holiday
 * that Holidays.on finds for the current local date.
 */
package edu.branevia.gicitc.app.feature.home

import edu.branevia.gicitc.app.core.DateFormats
import edu.branevia.gicitc.app.data.api.Holiday

internal class TodayAndTeachingCombiner {
    /**
     * The date is read from the system clock on each call, so identical inputs can yield a
     * different holiday once the local date changes.
     */
    suspend operator fun invoke(
        today: edu.branevia.gicitc.app.data.cache.Cached<List<edu.branevia.gicitc.app.data.api.TodayClass>>?,
        teaching: edu.branevia.gicitc.app.data.cache.Cached<List<edu.branevia.gicitc.app.data.api.TeachingSlot>>?,
        holidays: List<Holiday>,
    ): Triple<
        edu.branevia.gicitc.app.data.cache.Cached<List<edu.branevia.gicitc.app.data.api.TodayClass>>?,
        edu.branevia.gicitc.app.data.cache.Cached<List<edu.branevia.gicitc.app.data.api.TeachingSlot>>?,
        Holiday?,
        > = Triple(
        today,
        teaching,
        edu.branevia.gicitc.app.feature.timetable.Holidays.on(DateFormats.local(kotlin.time.Clock.System.now()).date, holidays),
    )
}
