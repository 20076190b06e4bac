/*
 * Holds one position fix, with its accuracy in meters or null.
 */
package edu.branevia.gicitc.app.platform

data class GeoLocation(
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Double?,
)
