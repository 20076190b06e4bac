/*
 * Suspending source of the current position, or null when there is none.
 */
package edu.branevia.gicitc.app.platform

interface LocationProvider {
    suspend fun currentLocation(): GeoLocation?
}
