/*
 * Refreshes holidays for a short window that begins at today's local date.
 */
package edu.branevia.gicitc.app.feature.home

import edu.branevia.gicitc.app.core.DateFormats
import java.util.concurrent.CancellationException
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.plus
import kotlin.time.Clock

internal class RefreshHolidays(private val model: HomeViewModel) {
    suspend operator fun invoke() {
        // Best-effort: failures other than cancellation are ignored.
        try {
            val today = DateFormats.local(Clock.System.now()).date
            // The end is 13 days after today, so a refresh on the 1st asks for the 1st to the
            // 14th.
            model.timetable.refreshHolidays(today, today.plus(13, DateTimeUnit.DAY))
        } catch (e: CancellationException) {
            // Rethrowing keeps coroutine cancellation working instead of letting the generic catch
            // below swallow it.
            throw e
        } catch (e: Exception) {
        }
    }
}
