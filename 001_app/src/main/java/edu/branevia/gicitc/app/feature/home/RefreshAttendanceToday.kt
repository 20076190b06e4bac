/*
 * Refreshes today's attendance through the model, letting any exception propagate.
 */
package edu.branevia.gicitc.app.feature.home

internal class RefreshAttendanceToday(private val model: HomeViewModel) {
    suspend operator fun invoke() {
        model.attendance.refreshToday()
    }
}
