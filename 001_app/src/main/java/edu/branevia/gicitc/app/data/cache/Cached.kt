package edu.branevia.gicitc.app.data.cache

import kotlin.time.Instant

/**
 * A value paired with the time it was last updated, or null when that time is unknown.
 */
data class Cached<out T>(val data: T, val updatedAt: Instant?)
