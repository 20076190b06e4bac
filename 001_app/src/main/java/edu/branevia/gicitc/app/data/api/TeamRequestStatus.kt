/*
 * Four status values (pending, approved, declined, cancelled) that kotlinx.serialization can
 * encode and decode.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
enum class TeamRequestStatus { PENDING, APPROVED, DECLINED, CANCELLED }
