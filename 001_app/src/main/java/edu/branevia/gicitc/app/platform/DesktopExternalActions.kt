/*
 * Sends links to the desktop's browser or mail client. In-app browsing takes the same path, and
 * calendar adds are not supported.
 */
package edu.branevia.gicitc.app.platform

import java.awt.Desktop
import java.net.URI

/** Desktop [ExternalActions]: the system browser and mail client via [Desktop]. */
class DesktopExternalActions : ExternalActions {
    override fun openInAppBrowser(url: String) = openExternal(url)

    override fun addToCalendar(entry: CalendarEntry): Boolean = false

    override fun openExternal(url: String) {
        // Bad URIs and Desktop errors are swallowed, and other schemes do nothing.
        runCatching {
            val uri = URI(url.trim())
            when (uri.scheme?.lowercase()) {
                "http", "https" -> Desktop.getDesktop().browse(uri)
                "mailto" -> Desktop.getDesktop().mail(uri)
                "webcal" -> Desktop.getDesktop().browse(uri)
            }
        }
    }
}
