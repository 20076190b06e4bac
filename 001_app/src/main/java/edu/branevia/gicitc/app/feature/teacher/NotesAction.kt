/*
 * Callable that stores its bound session in the shared notesOf state each time it is invoked.
 */
package edu.branevia.gicitc.app.feature.teacher

import androidx.compose.runtime.MutableState

import edu.branevia.gicitc.app.data.api.SessionDto

internal class NotesAction(
    private val session: SessionDto,
    private val notesOf: MutableState<SessionDto?>
) : () -> Unit {
    override fun invoke() {
        notesOf.value = session
    }
}
