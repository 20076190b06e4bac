/*
 * Reports every connection as unmetered, for desktop.
 */
package edu.branevia.gicitc.app.platform

/** Desktop connections are treated as never metered. */
object UnmeteredNetwork : NetworkMonitor {
    override fun isMetered(): Boolean = false
}
