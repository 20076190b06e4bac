package edu.branevia.gicitc.app.data.auth

import edu.branevia.gicitc.app.data.api.TokenResponse
import edu.branevia.gicitc.app.platform.SecureStore
import kotlin.jvm.Volatile
import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant

/**
 * Holds the access token in memory and the refresh token in memory and secure storage. The
 * refresh token is the session.
 */
class TokenStore(
    private val secureStore: SecureStore,
    private val clock: Clock,
) {
    private class AccessToken(val value: String, val expiresAt: Instant)

    @Volatile
    private var access: AccessToken? = null

    @Volatile
    private var refreshLoaded = false

    /**
     * refreshLoaded tells "not read yet" apart from "read and absent", so secure storage is read
     * at most once.
     */
    @Volatile
    private var refresh: String? = null

    /** Callbacks fired synchronously after every session mutation. */
    private val listeners = mutableListOf<() -> Unit>()

    fun addChangeListener(listener: () -> Unit) {
        listeners.add(listener)
    }

    private fun fireChanged() = listeners.forEach { it() }

    fun accessToken(): String? = access?.value

    /** The access token only if it is not (nearly) expired — otherwise a refresh is due. */
    fun validAccessToken(): String? =
        access?.takeIf { it.expiresAt - EXPIRY_MARGIN > clock.now() }?.value

    fun refreshToken(): String? {
        if (!refreshLoaded) {
            refresh = secureStore.get(REFRESH_KEY)
            refreshLoaded = true
        }
        return refresh
    }

    fun hasSession(): Boolean = refreshToken() != null

    fun save(tokens: TokenResponse) {
        access = AccessToken(tokens.accessToken, tokens.accessTokenExpiresAt)
        refresh = tokens.refreshToken
        refreshLoaded = true
        secureStore.put(REFRESH_KEY, tokens.refreshToken)
        fireChanged()
    }

    /** Clears the active session but keeps the admin "view as" restore handle if one exists. */
    fun clear() {
        access = null
        refresh = null
        // Marked loaded so a later refreshToken() returns null rather than rereading storage.
        refreshLoaded = true
        secureStore.remove(REFRESH_KEY)
        fireChanged()
    }

    /** Clears the session and any preserved admin refresh token. */
    fun clearAll() {
        // Removed before clear() so its single fireChanged sees both keys gone.
        secureStore.remove(ADMIN_REFRESH_KEY)
        clear() // fires once
    }

    // ── "View as" ────────────────────────────────────────────────────────────────────────────
    // The admin's own refresh token is stashed under a separate key and swapped back in on end.
    fun adminRefreshToken(): String? = secureStore.get(ADMIN_REFRESH_KEY)

    /** Preserves the current admin session's refresh token, then installs the view-as tokens. */
    fun startViewAs(viewAs: TokenResponse) {
        // Throws IllegalStateException with nothing stored when there is no refresh token.
        val own = checkNotNull(refreshToken()) { "Not signed in" }
        secureStore.put(ADMIN_REFRESH_KEY, own)
        save(viewAs)
    }

    /** Restores the preserved admin refresh token, clears the throwaway access token so the next
     *  request refreshes. Returns false (and changes nothing) when there is no preserved session. */
    fun endViewAs(): Boolean {
        val own = adminRefreshToken() ?: return false
        access = null
        refresh = own
        refreshLoaded = true
        // Written before the admin copy is removed, so the admin token is never absent from both
        // keys.
        secureStore.put(REFRESH_KEY, own)
        secureStore.remove(ADMIN_REFRESH_KEY)
        fireChanged()
        return true
    }

    companion object {
        const val REFRESH_KEY = "auth.refreshToken"
        const val ADMIN_REFRESH_KEY = "auth.adminRefreshToken"
        /**
         * A token with 20 s left counts as expired; one with 40 s left is still used.
         */
        val EXPIRY_MARGIN = 30.seconds
    }
}
