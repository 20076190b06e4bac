/*
 * Callable that passes only its session's id to onSummary on each invocation.
 */
package edu.branevia.gicitc.app.feature.teacher

import edu.branevia.gicitc.app.data.api.SessionDto

internal class OpenSummaryAction(
    private val onSummary: (Long) -> Unit,
    private val session: SessionDto
) : () -> Unit {
    override fun invoke() {
        onSummary(session.id)
    }
}
