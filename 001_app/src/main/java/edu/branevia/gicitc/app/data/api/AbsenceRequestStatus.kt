/*
 * Four absence request states, which kotlinx.serialization encodes by constant name.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
enum class AbsenceRequestStatus {
    PENDING,
    APPROVED,
    REJECTED,
    CANCELLED,
}
