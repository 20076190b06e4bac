package edu.branevia.gicitc.app.data.push

import edu.branevia.gicitc.app.core.AppEnvironment
import edu.branevia.gicitc.app.data.api.GicitcApi
import edu.branevia.gicitc.app.data.api.PushTokenRequest
import edu.branevia.gicitc.app.data.auth.SessionManager
import edu.branevia.gicitc.app.data.auth.SessionState
import edu.branevia.gicitc.app.data.auth.isViewedAs
import edu.branevia.gicitc.app.data.device.DeviceIdentity

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Keeps the device's push token registered for the signed-in user, and
 * deletes it before sign-out.
 */
class PushRegistrar(
    private val api: GicitcApi,
    private val tokens: PushTokenSource,
    private val session: SessionManager,
    private val identity: DeviceIdentity,
    private val env: AppEnvironment,
    private val scope: CoroutineScope,
) {

    fun start() {
        // Drop this device's token before signing out.
        session.beforeSignOut {
            // Reads the token current at sign-out; with no token, nothing is deleted.
            tokens.token.value?.let { api.deletePushToken(it) }
        }

        scope.launch {
            // Register only for a signed-in user who is neither required to
            // change the password nor viewing as someone else. Keyed on the
            // user id and token, so other session re-emissions don't re-register.
            combine(session.state, tokens.token) { state, token ->
                val user = (state as? SessionState.SignedIn)?.user
                    ?.takeIf { !it.mustChangePassword && !it.isViewedAs }
                // The user id is in the pair only so that switching accounts with the same token
                // registers again.
                if (user != null && token != null) user.id to token else null
            }
                .distinctUntilChanged()
                .collect { pair ->
                    if (pair != null) {
                        val (_, token) = pair
                        try {
                            api.registerPushToken(
                                PushTokenRequest(
                                    token = token,
                                    platform = env.platform.apiName,
                                    deviceId = identity.deviceId(),
                                ),
                            )
                        } catch (ce: CancellationException) {
                            // Without this rethrow, the catch below would swallow cancellation of
                            // the scope and collection would continue.
                            throw ce
                        } catch (_: Exception) {
                            // Best-effort: a failed register is ignored.
                        }
                    }
                }
        }
    }
}
