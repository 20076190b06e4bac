package edu.branevia.gicitc.app.data.auth

import edu.branevia.gicitc.app.data.api.ApiException
import edu.branevia.gicitc.app.data.api.AuthApi
import io.ktor.client.plugins.auth.providers.BearerTokens
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Single-flight token refresh: concurrent callers are serialized by a mutex so only one of them
 * hits the refresh endpoint.
 */
class TokenRefresher(
    private val authApi: AuthApi,
    private val tokens: TokenStore,
    private val signals: SessionSignals,
) {
    private val mutex = Mutex()

    /** Returns current tokens, refreshing first if they are near or past expiry. */
    suspend fun currentTokens(): BearerTokens? {
        // A token still valid beyond the expiry margin is returned without taking the lock.
        tokens.validAccessToken()?.let { return BearerTokens(it, null) }
        if (!tokens.hasSession()) return null
        // The stale token is passed so refresh can reuse a token another caller rotated in
        // meanwhile.
        return refresh(tokens.accessToken())
    }

    /**
     * Refreshes after a 401 (or near-expiry). [failedAccessToken] lets deduped callers tell
     * "already refreshed by someone else" apart from "still needs a refresh".
     */
    suspend fun refresh(failedAccessToken: String?): BearerTokens? {
        return mutex.withLock {
            // In-flight dedupe: a concurrent caller already rotated past our failed token.
            tokens.validAccessToken()?.takeIf { it != failedAccessToken }?.let {
                return@withLock BearerTokens(it, null)
            }
            // No stored refresh token means no session: null, without calling the endpoint.
            val refresh = tokens.refreshToken() ?: return@withLock null
            try {
                val response = authApi.refresh(refresh)
                // Saving first means change listeners have already seen the new tokens when
                // UserUpdated goes out.
                tokens.save(response)
                signals.emit(SessionSignals.Signal.UserUpdated(response.user))
                BearerTokens(response.accessToken, null)
            } catch (e: ApiException) {
                if (e.status in listOf(400, 401, 403)) {
                    // The refresh token was rejected: the session is over.
                    tokens.clear()
                    signals.emit(SessionSignals.Signal.Expired)
                    null
                } else {
                    // Other failures keep the session.
                    throw e
                }
            }
        }
    }
}
