/*
 * Declares how the app hands URLs to a browser (in-app or external) and entries to the calendar.
 */
package edu.branevia.gicitc.app.platform

/** Hands links and calendar entries to the system's own programs. */
interface ExternalActions {
    fun openInAppBrowser(url: String)
    fun openExternal(url: String)

    /** False when the platform cannot add calendar entries. */
    fun addToCalendar(entry: CalendarEntry): Boolean
}
