/*
 * Callable that passes only its session's id to onLive on each invocation.
 */
package edu.branevia.gicitc.app.feature.teacher

import edu.branevia.gicitc.app.data.api.SessionDto

internal class OpenLiveAction(
    private val onLive: (Long) -> Unit,
    private val session: SessionDto
) : () -> Unit {
    override fun invoke() {
        onLive(session.id)
    }
}
