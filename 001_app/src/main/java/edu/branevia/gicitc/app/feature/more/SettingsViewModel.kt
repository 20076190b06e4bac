package edu.branevia.gicitc.app.feature.more

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import edu.branevia.gicitc.app.core.AppEnvironment
import edu.branevia.gicitc.app.core.AppLanguage
import edu.branevia.gicitc.app.core.LanguagePreference
import edu.branevia.gicitc.app.core.Platform
import edu.branevia.gicitc.app.core.ThemePreference
import edu.branevia.gicitc.app.data.api.ErrorMapper
import edu.branevia.gicitc.app.data.api.UiError
import edu.branevia.gicitc.app.data.api.VersionGate
import edu.branevia.gicitc.app.data.auth.SessionManager
import edu.branevia.gicitc.app.data.repo.EventRepository
import edu.branevia.gicitc.app.data.settings.UserPreferences
import edu.branevia.gicitc.app.platform.ExternalActions

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import kotlin.text.Regex

/**
 * Settings screen state and actions.
 *
 * Language / theme / biometric / mobile-data are local [UserPreferences];
 * the app version comes from [AppEnvironment] and store/rate actions from the
 * [VersionGate]; opening a store page and handing a `webcal://` feed to the OS
 * go through [ExternalActions].
 */
class SettingsViewModel(
    private val preferences: UserPreferences,
    private val session: SessionManager,
    private val events: EventRepository,
    private val versionGate: VersionGate,
    private val env: AppEnvironment,
    private val actions: ExternalActions,
) : ViewModel() {

    val language: StateFlow<LanguagePreference> = preferences.language
    val theme: StateFlow<ThemePreference> = preferences.theme
    val biometric: StateFlow<Boolean> = preferences.biometricUnlock
    val mobileData: StateFlow<Boolean> = preferences.downloadsOnMobileData
    val latestVersion: StateFlow<String?> = versionGate.latestVersion

    private val _error = MutableStateFlow<UiError?>(null)
    val error: StateFlow<UiError?> = _error.asStateFlow()

    val appVersion: String get() = env.appVersion
    /**
     * These getters read their source on each access; unlike the StateFlows above, they don't
     * notify observers when values change.
     */
    val signedIn: Boolean get() = session.currentUser != null
    val updateAvailable: Boolean get() = versionGate.updateAvailable
    val canRate: Boolean get() = versionGate.reviewUrl != null
    val platform: Platform get() = env.platform

    /** Persist the language locally and, when signed in, sync it to the server. */
    fun setLanguage(value: LanguagePreference) {
        preferences.setLanguage(value)
        val user = session.currentUser ?: return
        // Only explicit choices map to a server locale. SYSTEM returns here after the local save,
        // so nothing is sent.
        val locale = when (value) {
            LanguagePreference.EN -> AppLanguage.EN.tag
            LanguagePreference.KM -> AppLanguage.KM.tag
            LanguagePreference.SYSTEM -> return // the system language is not synced
        }
        // Avoids a network call when the server already holds this locale.
        if (user.preferredLocale == locale) return
        viewModelScope.launch {
            try {
                // The current names are passed back unchanged, so only the locale differs in the
                // update.
                session.updateProfile(user.displayName, user.displayNameKm, locale)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // sync failures are ignored; the local preference is already saved
            }
        }
    }

    fun setTheme(value: ThemePreference) = preferences.setTheme(value)

    fun setBiometric(enabled: Boolean) = preferences.setBiometricUnlock(enabled)

    fun setMobileData(enabled: Boolean) = preferences.setDownloadsOnMobileData(enabled)

    /**
     * Fetch the personalized feed and open it in the OS calendar app via a
     * `webcal://` URL, swapping the feed's http(s) scheme.
     */
    fun subscribeCalendar() {
        viewModelScope.launch {
            val result = try {
                Result.success(events.calendarFeed())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            result
                .onSuccess { feed ->
                    val webcal = feed.url.replaceFirst(Regex("^https?://"), "webcal://")
                    actions.openExternal(webcal)
                }
                .onFailure { e -> _error.value = ErrorMapper.map(e) }
        }
    }

    /** Open the store listing. */
    fun openStore() = actions.openExternal(versionGate.storeUrl)

    /** Open the store review page, if one is configured. */
    fun rateApp() {
        // Does nothing when no review URL is configured, matching canRate being false.
        versionGate.reviewUrl?.let(actions::openExternal)
    }

    fun dismissError() { _error.value = null }
}
