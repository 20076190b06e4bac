/*
 * Serializable wrapper holding an optional ClassNote, which decodes as null when absent.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class SavedClassNote(
    val note: ClassNote? = null,
)
