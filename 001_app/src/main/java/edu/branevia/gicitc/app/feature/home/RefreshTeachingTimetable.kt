/*
 * Refreshes the teaching timetable through the model's attendance source as a best-effort step.
 */
package edu.branevia.gicitc.app.feature.home

import java.util.concurrent.CancellationException

internal class RefreshTeachingTimetable(private val model: HomeViewModel) {
    suspend operator fun invoke() {
        // Best-effort: failures other than cancellation are ignored.
        try {
            model.attendance.refreshTeachingTimetable()
        } catch (e: CancellationException) {
            // Cancellation is caught first and rethrown so the enclosing coroutine can still stop.
            throw e
        } catch (e: Exception) {
        }
    }
}
