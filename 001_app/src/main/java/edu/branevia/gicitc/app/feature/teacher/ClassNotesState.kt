package edu.branevia.gicitc.app.feature.teacher

import edu.branevia.gicitc.app.data.api.ClassNotes
import edu.branevia.gicitc.app.data.api.UiError

/** Teacher notebook screen state: data, load/save flags, and any mapped error. */
data class ClassNotesState(
    val notes: ClassNotes? = null,
    val loading: Boolean = true,
    val saving: Boolean = false,
    val error: UiError? = null,
)
