package edu.branevia.gicitc.app.data.auth

import edu.branevia.gicitc.app.data.api.ApiException
import edu.branevia.gicitc.app.data.api.AuthApi
import edu.branevia.gicitc.app.data.api.GicitcApi
import edu.branevia.gicitc.app.data.api.PasswordChangeRequest
import edu.branevia.gicitc.app.data.api.ProfileUpdate
import edu.branevia.gicitc.app.data.api.Role
import edu.branevia.gicitc.app.data.api.TokenResponse
import edu.branevia.gicitc.app.data.api.UserDto
import edu.branevia.gicitc.app.data.cache.CacheStore
import edu.branevia.gicitc.app.data.device.DeviceIdentity
import edu.branevia.gicitc.app.data.settings.UserPreferences

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Owns the sign-in session for the app: email + password sign-in, session restore,
 * sign-out and the admin view-as swap.
 */
class SessionManager(
    private val authApi: AuthApi,
    private val api: GicitcApi,
    private val tokens: TokenStore,
    private val signals: SessionSignals,
    private val preferences: UserPreferences,
    private val cache: CacheStore,
    private val deviceIdentity: DeviceIdentity,
    private val scope: CoroutineScope,
) {
    private val _state = MutableStateFlow<SessionState>(SessionState.Loading)
    val state: StateFlow<SessionState> = _state.asStateFlow()

    /**
     * Hooks run in registration order.
     */
    private val signOutHooks = mutableListOf<suspend () -> Unit>()
    private val clearHooks = mutableListOf<suspend () -> Unit>()

    /** Serializes credential teardown and account swaps. */
    private val signOutMutex = Mutex()

    private var started = false

    /** The current user, or null when signed out. */
    val currentUser: UserDto?
        get() = (state.value as? SessionState.SignedIn)?.user

    /**
     * Registers a hook that runs when a signed-in user explicitly signs out — but not on a
     * forced local clear (expired session). Failures of the hook are ignored.
     */
    fun beforeSignOut(hook: suspend () -> Unit) {
        signOutHooks.add(hook)
    }

    /**
     * Registers a hook that runs whenever local credentials and [UserPreferences.clearUser]
     * are wiped — explicit sign-out and forced teardown. Failures of the hook are ignored.
     */
    fun onLocalDataCleared(hook: suspend () -> Unit) {
        clearHooks.add(hook)
    }

    /** Wires session signals and restores the stored session; runs only once. */
    fun start() {
        if (started) return
        // A second call neither collects signals twice nor restores again.
        started = true
        scope.launch {
            signals.signals.collect { signal ->
                when (signal) {
                    SessionSignals.Signal.Expired -> {
                        // An admin refresh token is present only during view-as. Its expiry
                        // therefore returns to the admin rather than wiping everything.
                        if (tokens.adminRefreshToken() != null) {
                            // View-as session expired: fall back to the admin session.
                            endViewAs()
                        } else {
                            clearLocal(SignOutReason.EXPIRED)
                        }
                    }
                    // A no-op when signed out. The flag is also persisted through setUser.
                    SessionSignals.Signal.PasswordChangeRequired -> currentUser?.let { user ->
                        setUser(user.copy(mustChangePassword = true))
                    }
                    is SessionSignals.Signal.UserUpdated ->
                        if (state.value is SessionState.SignedIn) setUser(signal.user)
                }
            }
        }
        restore()
    }

    private fun restore() {
        if (!tokens.hasSession()) {
            // Without stored tokens, no server call is made.
            _state.value = SessionState.SignedOut()
            return
        }
        val cached = preferences.cachedUser
        // Paint immediately from the cache, then confirm with the server in the background.
        if (cached != null) _state.value = SessionState.SignedIn(cached)
        // Sign-out on failure applies only when nothing was painted from the cache. A cached user
        // survives transient and rejected reloads alike.
        scope.launch { reloadUser(signOutOnFailure = cached == null) }
    }

    /**
     * Refreshes the signed-in user from the server. With [signOutOnFailure], a rejection that
     * is not a network failure signs the user out; transient failures keep the session.
     */
    suspend fun reloadUser(signOutOnFailure: Boolean = false) {
        try {
            val user = api.me()
            // A sign-out may have raced this reload: don't resurrect a cleared session.
            if (tokens.hasSession()) setUser(user)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiException) {
            when {
                // Genuine rejection against restored tokens: sign out silently.
                signOutOnFailure && !e.isNetwork -> clearLocal(SignOutReason.EXPIRED)
                // Still loading without a usable session: leave the loading state;
                // existing tokens are kept.
                signOutOnFailure && state.value is SessionState.Loading ->
                    _state.value = SessionState.SignedOut()
                // Signed in: transient failure — keep the session.
                else -> Unit
            }
        }
    }

    /** Signs in with email + password. */
    suspend fun signIn(email: String, password: String): UserDto {
        val response = authApi.login(email, password, deviceIdentity.deviceId())
        // Tokens are saved before the user is published, for the same reason. If login throws,
        // nothing is stored.
        accept(response)
        return response.user
    }

    /**
     * Changes the password; the server answers with fresh tokens, which replace the
     * session's current ones.
     */
    suspend fun changePassword(currentPassword: String, newPassword: String) {
        accept(
            api.changePassword(
                PasswordChangeRequest(
                    currentPassword,
                    newPassword,
                    deviceIdentity.deviceId(),
                ),
            ),
        )
    }

    /**
     * Updates the signed-in user's profile. The response is cached and published
     * immediately, so every screen projecting the user updates at once.
     */
    suspend fun updateProfile(
        displayName: String?,
        displayNameKm: String?,
        preferredLocale: String?,
    ): UserDto {
        val user = api.updateMe(ProfileUpdate(displayName, displayNameKm, preferredLocale))
        setUser(user)
        return user
    }

    /** Asks the server to send a password-reset email to the account. */
    suspend fun requestPasswordReset(email: String) {
        authApi.requestPasswordReset(email)
    }

    /** Explicit user sign-out; does nothing unless a user is signed in. */
    suspend fun signOut() {
        signOutMutex.withLock {
            // This return leaves signOut entirely, not just the lock block, so clearLocal is
            // skipped when nobody is signed in.
            if (state.value !is SessionState.SignedIn) return
            signOutHooks.forEach { hook ->
                try {
                    hook()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Best effort: a failing hook must not block the sign-out.
                }
            }
            // Best effort: a failed logout call is fine — clearing local tokens is what matters.
            // In a view-as session both the viewed and the admin session are logged out.
            tokens.refreshToken()?.let { refresh ->
                try {
                    authApi.logout(refresh)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Ignored: the local tokens are cleared regardless.
                }
            }
            tokens.adminRefreshToken()?.let { refresh ->
                try {
                    authApi.logout(refresh)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Ignored: the local tokens are cleared regardless.
                }
            }
        }
        // Called after the lock is released because clearLocal takes signOutMutex itself, and the
        // mutex is not reentrant. Calling it inside withLock would suspend forever.
        clearLocal(SignOutReason.USER)
    }

    /**
     * Exchanges the current admin session for a session of the user [userId]. The admin
     * user is remembered so [endViewAs] can return to it.
     */
    suspend fun viewAs(userId: Long) {
        // The admin is captured before the network call and token swap, because setUser later
        // replaces currentUser.
        val admin = currentUser?.takeIf { it.isAdmin }
            ?: error("Only administrators can view the app as another user")
        val response = api.viewAs(userId, deviceIdentity.deviceId())
        // Under the teardown lock so a concurrent session expiry or sign-out cannot
        // interleave with the token swap.
        signOutMutex.withLock {
            // Tokens are swapped before data is cleared and the new user is published, so
            // observers reacting to the state already use the viewed user's credentials.
            tokens.startViewAs(response)
            preferences.viewAsAdmin = admin
            clearAccountData() // no cross-account data bleed
            setUser(response.user)
        }
    }

    /**
     * Returns from a view-as session to the admin's own session: swaps credentials and user
     * back, wipes account data and logs out the viewed session (best effort). A no-op when
     * not viewing.
     */
    suspend fun endViewAs() {
        val viewedRefresh = signOutMutex.withLock {
            // Read before tokens.endViewAs() swaps credentials. Afterwards refreshToken() returns
            // the admin's token.
            val viewed = tokens.refreshToken()
            // Returning here leaves endViewAs entirely, so the logout and the reload below are
            // skipped.
            if (!tokens.endViewAs()) return // not viewing: nothing to return from
            clearAccountData()
            preferences.viewAsAdmin?.let { setUser(it) }
            preferences.viewAsAdmin = null
            viewed
        }
        // The logout runs outside the lock so a slow network call does not hold up expiry or
        // sign-out.
        if (viewedRefresh != null) {
            try {
                authApi.logout(viewedRefresh)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Best effort: the viewed session is already dropped locally.
            }
        }
        // With no signed-in user in the state, a server rejection signs out instead of leaving the
        // session half restored.
        reloadUser(signOutOnFailure = currentUser == null)
    }

    private fun accept(response: TokenResponse) {
        tokens.save(response)
        setUser(response.user)
    }

    private fun setUser(user: UserDto) {
        // Cached first so restore() can paint this user on the next launch.
        preferences.cachedUser = user
        _state.value = SessionState.SignedIn(user)
    }

    /** Mid-session account swap (view-as enter/exit): account-scoped data must not bleed. */
    private fun clearAccountData() {
        cache.clearAccountData()
        preferences.clearAccountChoices()
    }

    /** Wipes credentials, the offline cache, and persisted user state after sign-out or expiry. */
    private suspend fun clearLocal(reason: SignOutReason) {
        signOutMutex.withLock {
            // Credentials go first, so clear hooks and later steps run with no usable session.
            tokens.clearAll()
            clearHooks.forEach { hook ->
                try {
                    hook()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Best effort: a failing hook must not block the teardown.
                }
            }
            cache.clearUserData()
            preferences.clearUser()
            // SignedOut is published only after tokens, cache and preferences are wiped.
            _state.value = SessionState.SignedOut(reason)
        }
    }
}

/** A teacher can see teacher content; ADMIN counts as TEACHER. */
val UserDto.isTeacher: Boolean get() = role == Role.TEACHER || role == Role.ADMIN

/** A real admin session, not one viewing the app as another user. */
val UserDto.isAdmin: Boolean get() = role == Role.ADMIN && viewedBy == null

/** This session is an admin previewing the app as another user. */
val UserDto.isViewedAs: Boolean get() = viewedBy != null
