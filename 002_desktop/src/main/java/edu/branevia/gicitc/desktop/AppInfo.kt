package edu.branevia.gicitc.desktop

/**
 * Release settings for the native desktop app.
 */
object AppInfo {
    /**
     * Passed to AppEnvironment as appVersion; bump for each release.
     */
    const val VERSION: String = "1.4.0"

    /** Production gateway the app talks to. */
    const val BASE_URL: String = "https://portal.example"

    const val DEBUG: Boolean = false
}
