package edu.branevia.gicitc.app.feature.teacher

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import edu.branevia.gicitc.app.data.api.ClassNotes
import edu.branevia.gicitc.app.data.api.ErrorMapper
import edu.branevia.gicitc.app.data.api.SessionDto
import edu.branevia.gicitc.app.data.repo.TeacherRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Reads this teacher's class notebook ([TeacherRepository.notes]) and saves
 * edits ([TeacherRepository.saveNotes]).
 */
class ClassNotesViewModel(
    private val session: SessionDto,
    private val teacher: TeacherRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(ClassNotesState())
    val state: StateFlow<ClassNotesState> = _state.asStateFlow()

    init {
        // The state starts with loading true, matching this fetch started at construction.
        load()
    }

    /** Fetches the notebook; failures surface as [ClassNotesState.error]. */
    fun load() {
        // Clearing the old error keeps a retry from showing the previous failure while the new
        // fetch runs.
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            // Cancellation is rethrown; only ordinary exceptions become a failed result.
            val result = try {
                Result.success(teacher.notes(session))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            result
                .onSuccess { notes -> _state.update { it.copy(notes = notes, loading = false) } }
                .onFailure { e -> _state.update { it.copy(loading = false, error = ErrorMapper.map(e)) } }
        }
    }

    /** Persists the teacher's edits; on success [then] gets whether a note came back. */
    fun save(points: String, lastSlide: String, nextPoints: String, then: (Boolean) -> Unit) {
        // A save already in flight makes further calls return at once, so a double tap sends one
        // request and [then] runs at most once.
        if (_state.value.saving) return
        _state.update { it.copy(saving = true, error = null) }
        viewModelScope.launch {
            val result = try {
                Result.success(teacher.saveNotes(session, points, lastSlide, nextPoints))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            result
                .onSuccess { saved ->
                    // The saved note replaces the loaded one, so the dialog reopens on what was kept.
                    _state.update { it.copy(saving = false, notes = (it.notes ?: ClassNotes()).copy(note = saved)) }
                    // [then] runs only on success; a failed save never calls it and sets the error
                    // instead. A null result still counts as success and passes false.
                    then(saved != null)
                }
                .onFailure { e -> _state.update { it.copy(saving = false, error = ErrorMapper.map(e)) } }
        }
    }
}
