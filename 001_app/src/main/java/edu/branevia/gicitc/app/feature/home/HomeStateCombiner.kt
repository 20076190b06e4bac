/*
 * Builds the next home state from the current one plus user, flag, loading and error, dropping
 * exams, results and request counts that do not match the user's role.
 */
package edu.branevia.gicitc.app.feature.home

import edu.branevia.gicitc.app.data.api.UiError
import edu.branevia.gicitc.app.data.api.UserDto
import edu.branevia.gicitc.app.data.auth.isTeacher

internal class HomeStateCombiner {
    suspend operator fun invoke(
        state: HomeState,
        user: UserDto?,
        showOther: Boolean,
        loading: Boolean,
        error: UiError?,
    ): HomeState {
        val teacher = user != null && user.isTeacher
        // A teacher or null user gives false here even when showOther is true.
        val other = showOther && user != null && !user.isTeacher
        return state.copy(
            user = user,
            exams = if (user == null || teacher) emptyList() else state.exams,
            otherDeviceRegistered = other,
            results = if (user == null || teacher) null else state.results,
            pendingRequests = if (teacher) state.pendingRequests else 0,
            labsWaiting = if (teacher) state.labsWaiting else 0,
            refreshing = loading,
            error = error,
        )
    }
}
