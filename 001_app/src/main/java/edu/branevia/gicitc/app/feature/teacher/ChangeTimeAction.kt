/*
 * Callable that binds one session at construction and, when invoked, marks it as the session whose
 * time is being changed.
 */
package edu.branevia.gicitc.app.feature.teacher

import androidx.compose.runtime.MutableState

import edu.branevia.gicitc.app.data.api.SessionDto

internal class ChangeTimeAction(
    private val viewModel: TeacherSessionsViewModel,
    private val session: SessionDto,
    private val changingTime: MutableState<SessionDto?>
) : () -> Unit {
    override fun invoke() {
        // Clears any earlier time error before setting changingTime.
        viewModel.clearTimeError()
        changingTime.value = session
    }
}
