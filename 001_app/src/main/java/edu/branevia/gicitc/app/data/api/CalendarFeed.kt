/*
 * Carries one calendar feed URL as a value that kotlinx.serialization can encode and decode.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CalendarFeed(val url: String)
