/*
 * Draws one lazy-list row as a session choice, reading the selection, full and sending flags from
 * the shared form state.
 */
package edu.branevia.gicitc.app.feature.attendance

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import edu.branevia.gicitc.app.data.api.RequestableSession

class NewAbsenceItem(
    private val items: List<Any?>,
    private val state: NewAbsenceState,
    private val onToggle: (RequestableSession) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The cast throws if this entry is not a RequestableSession.
        val session = items[index] as RequestableSession
        // A row is enabled only when its session is requestable, nothing is sending, and it is
        // already selected or the selection is not full; a full selection still lets a selected
        // session be unticked.
        SessionChoice(
            session = session,
            selected = session.sessionId in state.selected,
            enabled =
                session.requestable &&
                    (session.sessionId in state.selected || !state.full) &&
                    !state.sending,
            onToggle = remember(onToggle, session) { SessionToggleAction(onToggle, session) },
        )
    }
}
