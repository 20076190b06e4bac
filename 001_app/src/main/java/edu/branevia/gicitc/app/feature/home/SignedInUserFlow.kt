/*
 * Maps each session state to its signed-in user, or null for any other state, emitting once per
 * upstream value, so repeated states give repeated emissions.
 */
package edu.branevia.gicitc.app.feature.home

import edu.branevia.gicitc.app.data.api.UserDto
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SignedInUserFlow(private val sessionStates: Flow<edu.branevia.gicitc.app.data.auth.SessionState>) : Flow<UserDto?> {
    override suspend fun collect(collector: FlowCollector<UserDto?>) {
        sessionStates.collect {
            collector.emit((it as? edu.branevia.gicitc.app.data.auth.SessionState.SignedIn)?.user)
        }
    }
}
