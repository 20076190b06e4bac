package edu.branevia.gicitc.app

import edu.branevia.gicitc.app.core.AppLanguage
import edu.branevia.gicitc.app.core.ThemePreference
import edu.branevia.gicitc.app.data.auth.SessionState

/** Root state. Starts Loading. */
data class RootState(
    val session: SessionState = SessionState.Loading,
    val language: AppLanguage = AppLanguage.EN,
    val localeOverride: String? = null,
    val theme: ThemePreference = ThemePreference.SYSTEM,
    val updateRequired: Boolean = false,
    /** Cold-start / foreground-timeout gate, see [AppLock]. */
    val locked: Boolean = false,
    /** Signed out but continuing as a visitor. */
    val visitor: Boolean = false,
)
