/*
 * Serializable role plus optional current and previous notes; fields missing from input decode to
 * STUDENT and null.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ClassNotes(
    val role: ClassNoteRole = ClassNoteRole.STUDENT,
    val note: ClassNote? = null,
    val previous: PreviousClassNote? = null,
)
