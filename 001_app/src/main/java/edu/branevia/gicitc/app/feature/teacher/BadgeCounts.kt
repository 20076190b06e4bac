package edu.branevia.gicitc.app.feature.teacher

/**
 * Dashboard stat counts. Null until known.
 */
data class BadgeCounts(val pendingRequests: Int? = null, val labsWaiting: Int? = null)
