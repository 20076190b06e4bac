/*
 * Tells whether the current network connection is metered.
 */
package edu.branevia.gicitc.app.platform

interface NetworkMonitor {
    fun isMetered(): Boolean
}
