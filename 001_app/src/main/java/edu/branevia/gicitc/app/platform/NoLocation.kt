/*
 * LocationProvider that always answers null, so no position is ever reported.
 */
package edu.branevia.gicitc.app.platform

object NoLocation : LocationProvider {
    override suspend fun currentLocation(): GeoLocation? = null
}
