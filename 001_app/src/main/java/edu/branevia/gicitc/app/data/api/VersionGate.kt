package edu.branevia.gicitc.app.data.api

import edu.branevia.gicitc.app.core.AppEnvironment
import edu.branevia.gicitc.app.core.AppVersion
import edu.branevia.gicitc.app.core.Platform
import edu.branevia.gicitc.app.core.StoreLinks
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Two independent signals:
 *   - Update available: driven by `latestVersion` compared against the
 *     installed version
 *   - Force-upgrade gate: driven by `updateRequired`, computed from the
 *     minimum-version field
 */
class VersionGate(private val env: AppEnvironment) {

    /** Force-upgrade. Set when installed < minimum. */
    private val _updateRequired = MutableStateFlow(false)
    val updateRequired: StateFlow<Boolean> = _updateRequired.asStateFlow()

    /** The latest live version from the config, regardless of installed. */
    private val _latestVersion = MutableStateFlow<String?>(null)
    val latestVersion: StateFlow<String?> = _latestVersion.asStateFlow()

    private var serverStoreUrl: String? = null

    /** Store URL — server-provided if available, falling back to the environment's. */
    val storeUrl: String
        get() = serverStoreUrl?.takeIf { it.isNotBlank() } ?: env.storeUrl

    /** Called with the minimum version the installed app must satisfy. */
    fun onMinimumVersion(minimum: String?) {
        // Only ever raised here, never cleared, so a later higher-or-missing minimum cannot lift
        // the gate once tripped.
        if (AppVersion.isOutdated(env.appVersion, minimum)) _updateRequired.value = true
    }

    /** Called with the parsed app config. */
    fun onConfig(config: AppConfigDto) {
        onMinimumVersion(
            when (env.platform) {
                Platform.ANDROID -> config.minVersionAndroid
                Platform.IOS -> config.minVersionIos
                Platform.WINDOWS -> config.minVersionWindows
                // macOS has no minimum field, so config never forces an upgrade there.
                Platform.MACOS -> null
            }
        )
        _latestVersion.value = when (env.platform) {
            // Android falls back to the shared latestVersion; Windows has no fallback and stays
            // null if unset.
            Platform.ANDROID -> config.latestVersionAndroid ?: config.latestVersion
            Platform.IOS -> config.latestVersion
            Platform.WINDOWS -> config.latestVersionWindows
            Platform.MACOS -> null
        }
        // Reassigned on every config, so a missing server URL reverts storeUrl to the environment
        // default.
        serverStoreUrl = when (env.platform) {
            Platform.ANDROID -> config.storeUrlAndroid
            Platform.IOS -> config.storeUrlIos
            Platform.WINDOWS, Platform.MACOS -> null
        }
    }

    /**
     * False when no latest version is known; true only when installed is strictly older.
     */
    val updateAvailable: Boolean
        get() = latestVersion.value?.let { AppVersion.compare(env.appVersion, it) < 0 } ?: false

    val reviewUrl: String?
        get() = StoreLinks.review(env.platform, storeUrl)
}
