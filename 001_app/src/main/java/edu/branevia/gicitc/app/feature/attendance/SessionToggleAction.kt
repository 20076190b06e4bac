/*
 * Binds one session to a toggle callback, so that a row can hold a no-argument action that passes
 * that session on.
 */
package edu.branevia.gicitc.app.feature.attendance

import edu.branevia.gicitc.app.data.api.RequestableSession

internal class SessionToggleAction(
    private val onToggle: (RequestableSession) -> Unit,
    private val session: RequestableSession,
) : () -> Unit {
    override fun invoke() {
        onToggle(session)
    }
}
