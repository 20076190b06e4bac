/*
 * Serializable enum of six TimeChangeReason values, encoded by constant name.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
enum class TimeChangeReason { DEPARTMENT_MEETING, TRAFFIC, HEALTH, PERSONAL, ROOM, OTHER }
