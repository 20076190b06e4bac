/*
 * Keeps app and account preferences in a key-value Settings store and mirrors the reactive ones
 * into StateFlows for observers. Each flow is seeded once from Settings when the object is built,
 * and each setter writes Settings first and then pushes the same value into its flow, so the store
 * and observers stay in step. Session data (the cached user and the real admin account) is stored
 * as JSON strings. clearUser wipes account-scoped entries but leaves the language, theme and
 * mobile-data choices in place.
 */
package edu.branevia.gicitc.app.data.settings

import com.russhwolf.settings.Settings
import edu.branevia.gicitc.app.core.AppLanguage
import edu.branevia.gicitc.app.core.LanguagePreference
import edu.branevia.gicitc.app.core.ThemePreference
import edu.branevia.gicitc.app.data.api.UserDto
import edu.branevia.gicitc.app.data.api.AppJson
import edu.branevia.gicitc.app.platform.DeviceInfo
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Persisted user preferences. */
class UserPreferences(private val settings: Settings, private val deviceInfo: DeviceInfo) {
    /**
     * A missing key, or a stored name that matches no LanguagePreference constant, falls back to
     * SYSTEM instead of throwing.
     */
    private val _language = MutableStateFlow(enumOrDefault(settings.getStringOrNull(LANGUAGE), LanguagePreference.SYSTEM))
    val language: StateFlow<LanguagePreference> = _language.asStateFlow()
    /**
     * Resolved from the preference and the device language tag. It is recomputed only here and in
     * setLanguage, so it holds the tag seen at those moments.
     */
    private val _effectiveLanguage = MutableStateFlow(_language.value.resolve(deviceInfo.systemLanguageTag()))
    val effectiveLanguage: StateFlow<AppLanguage> = _effectiveLanguage.asStateFlow()
    private val _theme = MutableStateFlow(enumOrDefault(settings.getStringOrNull(THEME), ThemePreference.SYSTEM))
    val theme: StateFlow<ThemePreference> = _theme.asStateFlow()
    private val _biometricUnlock = MutableStateFlow(settings.getBoolean(BIOMETRIC, false))
    val biometricUnlock: StateFlow<Boolean> = _biometricUnlock.asStateFlow()
    private val _downloadsOnMobileData = MutableStateFlow(settings.getBoolean(MOBILE_DATA, false))
    val downloadsOnMobileData: StateFlow<Boolean> = _downloadsOnMobileData.asStateFlow()
    private val _otherDeviceRegistered = MutableStateFlow(settings.getBoolean(OTHER_DEVICE, false))
    val otherDeviceRegistered: StateFlow<Boolean> = _otherDeviceRegistered.asStateFlow()

    /**
     * Writes the store before updating both flows, which keeps effectiveLanguage consistent with
     * language.
     */
    fun setLanguage(value: LanguagePreference) { settings.putString(LANGUAGE, value.name); _language.value = value; _effectiveLanguage.value = value.resolve(deviceInfo.systemLanguageTag()) }
    fun setTheme(value: ThemePreference) { settings.putString(THEME, value.name); _theme.value = value }
    fun setBiometricUnlock(enabled: Boolean) { settings.putBoolean(BIOMETRIC, enabled); _biometricUnlock.value = enabled }
    fun setDownloadsOnMobileData(enabled: Boolean) { settings.putBoolean(MOBILE_DATA, enabled); _downloadsOnMobileData.value = enabled }
    fun setOtherDeviceRegistered(value: Boolean) { settings.putBoolean(OTHER_DEVICE, value); _otherDeviceRegistered.update { value } }

    /**
     * A stored string that fails to decode yields null instead of an exception. The unreadable
     * string stays in Settings until it is overwritten or removed.
     */
    var cachedUser: UserDto?
        get() = settings.getStringOrNull(USER)?.let { runCatching { AppJson.decodeFromString(UserDto.serializer(), it) }.getOrNull() }
        set(value) = if (value == null) settings.remove(USER) else settings.putString(USER, AppJson.encodeToString(UserDto.serializer(), value))

    // Non-null while an admin previews the app in another role; holds the real
    // account. Cleared on logout.
    var viewAsAdmin: UserDto?
        get() = settings.getStringOrNull(VIEW_AS_ADMIN)?.let { runCatching { AppJson.decodeFromString(UserDto.serializer(), it) }.getOrNull() }
        set(value) = if (value == null) settings.remove(VIEW_AS_ADMIN) else settings.putString(VIEW_AS_ADMIN, AppJson.encodeToString(UserDto.serializer(), value))

    // Whether the system notification permission has already been requested.
    var notificationPermissionAsked: Boolean
        get() = settings.getBoolean(NOTIFICATION_ASKED, false)
        set(value) = settings.putBoolean(NOTIFICATION_ASKED, value)

    // Last-picked timetable group.
    var timetableGroup: String?
        get() = settings.getStringOrNull(TIMETABLE_GROUP)
        set(value) = if (value == null) settings.remove(TIMETABLE_GROUP) else settings.putString(TIMETABLE_GROUP, value)

    /**
     * Goes through setBiometricUnlock so the biometric flow also drops to false, not just the
     * stored flag. Removing the notification key makes notificationPermissionAsked read false
     * again.
     */
    fun clearUser() { cachedUser = null; viewAsAdmin = null; clearAccountChoices(); setBiometricUnlock(false); settings.remove(NOTIFICATION_ASKED) }
    /** Account-scoped choices that must never leak into the next logged-in account. */
    fun clearAccountChoices() {
        timetableGroup = null
        setOtherDeviceRegistered(false)
    }
    /**
     * Compares exact, case-sensitive constant names. A value stored under a constant that no
     * longer exists therefore yields the given default.
     */
    private inline fun <reified E : Enum<E>> enumOrDefault(name: String?, default: E): E = enumValues<E>().firstOrNull { it.name == name } ?: default
    /**
     * These strings are the persisted keys. Renaming one orphans its stored value, and the
     * matching property then reads its default.
     */
    private companion object { const val LANGUAGE = "ui.language"; const val THEME = "ui.theme"; const val BIOMETRIC = "security.biometricUnlock"; const val MOBILE_DATA = "downloads.mobileData"; const val OTHER_DEVICE = "device.otherRegistered"; const val USER = "session.user"; const val VIEW_AS_ADMIN = "session.viewAsAdmin"; const val NOTIFICATION_ASKED = "push.permissionAsked"; const val TIMETABLE_GROUP = "timetable.group" }
}
