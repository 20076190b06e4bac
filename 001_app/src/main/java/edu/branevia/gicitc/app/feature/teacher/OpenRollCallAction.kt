/*
 * Callable that passes only its session's id to onRollCall each time it is invoked.
 */
package edu.branevia.gicitc.app.feature.teacher

import edu.branevia.gicitc.app.data.api.SessionDto

internal class OpenRollCallAction(
    private val onRollCall: (Long) -> Unit,
    private val session: SessionDto
) : () -> Unit {
    override fun invoke() {
        onRollCall(session.id)
    }
}
