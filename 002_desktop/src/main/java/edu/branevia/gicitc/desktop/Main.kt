package edu.branevia.gicitc.desktop

import edu.branevia.gicitc.app.core.AppEnvironment
import edu.branevia.gicitc.app.core.Platform
import edu.branevia.gicitc.app.runDesktopApp

/** Desktop entry point. Anything that is not macOS is treated as Windows. */
fun main() {
    // os.name may be absent; orEmpty() turns that into an empty string, so startsWith("Mac") fails
    // and the platform becomes WINDOWS.
    val osName = System.getProperty("os.name").orEmpty()
    val platform = if (osName.startsWith("Mac")) Platform.MACOS else Platform.WINDOWS

    // The portal address is a setting, so the app can be pointed at another server.
    val baseUrl = System.getProperty("gicitc.baseUrl")?.takeIf { it.isNotBlank() } ?: AppInfo.BASE_URL

    runDesktopApp(
        AppEnvironment(
            baseUrl = baseUrl.trimEnd('/'),
            appVersion = AppInfo.VERSION,
            platform = platform,
            storeUrl = "${baseUrl.trimEnd('/')}/app",
            isDebug = AppInfo.DEBUG,
        ),
    )
}
