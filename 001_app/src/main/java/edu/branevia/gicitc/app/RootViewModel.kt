package edu.branevia.gicitc.app

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import edu.branevia.gicitc.app.core.LanguagePreference
import edu.branevia.gicitc.app.data.api.VersionGate
import edu.branevia.gicitc.app.data.auth.SessionManager
import edu.branevia.gicitc.app.data.auth.SessionState
import edu.branevia.gicitc.app.data.settings.UserPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * App-wide state: session, effective language and theme, and version gating.
 * Screen lock applies only while signed in.
 */
class RootViewModel(
    private val session: SessionManager,
    preferences: UserPreferences,
    versionGate: VersionGate,
    private val lock: AppLock,
) : ViewModel() {

    /** "Continue without signing in" — held in memory only. */
    private val visitor = MutableStateFlow(false)

    /**
     * localeOverride stays null for the SYSTEM preference, so only an explicit choice sets a tag, while
     * language always carries the resolved value.
     */
    private val display = combine(
        preferences.language,
        preferences.effectiveLanguage,
        preferences.theme,
        versionGate.updateRequired,
    ) { language, resolved, theme, update ->
        RootState(
            language = resolved,
            localeOverride = if (language == LanguagePreference.SYSTEM) null else resolved.tag,
            theme = theme,
            updateRequired = update,
        )
    }

    /**
     * Locked is dropped unless SignedIn, and visitor is dropped once SignedIn. The initial value
     * reads the current session, language and theme, so the first frame has them before any flow
     * emits.
     */
    val state: StateFlow<RootState> = combine(
        session.state,
        display,
        lock.locked,
        visitor,
    ) { sessionState, displayState, locked, isVisitor ->
        displayState.copy(
            session = sessionState,
            locked = locked && sessionState is SessionState.SignedIn,
            visitor = isVisitor && sessionState !is SessionState.SignedIn,
        )
    }.stateIn(viewModelScope, SharingStarted.Eagerly, RootState(session = session.state.value,
        language = preferences.effectiveLanguage.value, theme = preferences.theme.value))

    fun continueAsVisitor() { visitor.value = true }
    fun showSignIn() { visitor.value = false }

    fun unlock() = lock.unlock()

    /** "Sign out" on the lock screen — full sign-out, then the lock is released. */
    fun signOutFromLock() {
        // Sign out before unlocking, because unlocking first would briefly show the signed-in
        // state unlocked. After sign-out, locked is already masked.
        viewModelScope.launch {
            session.signOut()
            lock.unlock()
        }
    }

    /** Ends a View-as session. */
    fun endViewAs() {
        viewModelScope.launch { session.endViewAs() }
    }

    fun onForeground() = lock.onForeground()
    fun onBackground() = lock.onBackground()
}
