package edu.branevia.gicitc.app.core

/**
 * App-wide configuration. Holds no secrets.
 *
 * @property baseUrl the web root, NO trailing slash. All endpoints hang off [apiUrl] (/api/v1/...).
 * @property appVersion semantic version string, e.g. "1.0.0".
 * @property platform the client platform.
 * @property storeUrl store link for updating the app.
 */
data class AppEnvironment(
    val baseUrl: String,
    val appVersion: String,
    val platform: Platform,
    val storeUrl: String,
    val isDebug: Boolean = false,
) {

    /**
     * A trailing slash would double the slash in apiUrl and absoluteUrl, for example
     * "$baseUrl/api/v1/".
     */
    init {
        require(!baseUrl.endsWith("/")) { "baseUrl must not end with a slash" }
    }

    /** Versioned API root, always with trailing slash. */
    val apiUrl: String
        get() {
            return "$baseUrl/api/v1/"
        }

    /** Joins a server-relative path (e.g. "/storage/x.png") onto the host; absolute URLs pass through. */
    fun absoluteUrl(pathOrUrl: String): String {
        val absolute = pathOrUrl.startsWith("http://") || pathOrUrl.startsWith("https://")
        return if (absolute) {
            pathOrUrl
        } else if (pathOrUrl.startsWith("/")) "$baseUrl$pathOrUrl" else "$baseUrl/$pathOrUrl"
    }

    companion object {
        const val PRODUCTION_URL: String = "https://campus-app.example"
    }
}
