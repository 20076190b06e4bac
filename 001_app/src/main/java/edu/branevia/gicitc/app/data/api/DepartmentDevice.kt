/*
 * Serializable device record; only id is required, and a missing label, platform or active takes
 * its default.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class DepartmentDevice(
    val id: Long,
    val label: String = "",
    val platform: String = "",
    val active: Boolean = true,
)
