/*
 * Callable that passes only its session's id to onQr on each invocation.
 */
package edu.branevia.gicitc.app.feature.teacher

import edu.branevia.gicitc.app.data.api.SessionDto

internal class OpenQrAction(
    private val onQr: (Long) -> Unit,
    private val session: SessionDto
) : () -> Unit {
    override fun invoke() {
        onQr(session.id)
    }
}
