package edu.branevia.gicitc.app.feature.teacher

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import edu.branevia.gicitc.app.core.DateFormats
import edu.branevia.gicitc.app.core.runSuspendCatching
import edu.branevia.gicitc.app.data.api.ErrorMapper
import edu.branevia.gicitc.app.data.api.Holiday
import edu.branevia.gicitc.app.data.api.MyCourse
import edu.branevia.gicitc.app.data.api.SessionDto
import edu.branevia.gicitc.app.data.api.TimeChangeReason
import edu.branevia.gicitc.app.data.repo.AbsenceRepository
import edu.branevia.gicitc.app.data.repo.ClassKeys
import edu.branevia.gicitc.app.data.repo.CourseRepository
import edu.branevia.gicitc.app.data.repo.TeacherRepository
import edu.branevia.gicitc.app.data.repo.TeachingRepository
import edu.branevia.gicitc.app.data.repo.TimetableRepository
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.teacher_notes_removed
import edu.branevia.gicitc.app.resources.teacher_notes_saved
import edu.branevia.gicitc.app.resources.teacher_time_changed
import edu.branevia.gicitc.app.resources.teacher_time_restored
import kotlin.time.Clock
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.plus
import org.jetbrains.compose.resources.StringResource

/** The teacher's day view of sessions — today when the state's date is null, a
 *  chosen day otherwise; also runs session opening and ad-hoc starts. */
class TeacherSessionsViewModel(
    private val teacher: TeacherRepository,
    courses: CourseRepository,
    private val absences: AbsenceRepository,
    private val teaching: TeachingRepository,
    private val clock: Clock,
    private val timetable: TimetableRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(SessionsState())
    val state: StateFlow<SessionsState> = _state.asStateFlow()
    val offerings: StateFlow<List<MyCourse>> = courses.teachingOfferings()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** The badge counts — derived from each repository's own cached flow, so
     *  whoever else refreshes them updates these too. */
    val counts: StateFlow<BadgeCounts> =
        combine(absences.pendingCount(), teaching.unmarkedLabs()) { pending, labs ->
            BadgeCounts(pending, labs?.data?.totalWaiting)
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), BadgeCounts())

    /** College holidays — mirrored from the shared timetable repository. */
    val holidays: StateFlow<List<Holiday>> = timetable.holidays()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    private var loadJob: Job? = null
    /**
     * tryEmit never suspends. One message can wait for a slow collector, and one emitted while
     * nothing collects is lost.
     */
    private val _messages = MutableSharedFlow<StringResource>(extraBufferCapacity = 1)
    val messages: SharedFlow<StringResource> = _messages

    init {
        load()
    }

    /** Today in local time — the day view's default day. */
    val today: LocalDate get() = DateFormats.local(clock.now()).date

    /** Loads the chosen day's sessions, then which classes have notes, and
     *  refreshes the counts and holidays. Latest load wins. */
    fun load() {
        // Read the date once so the sessions and the notes below are fetched for the same day,
        // even if the view moves on mid-load.
        val date = _state.value.date
        _state.update { it.copy(loading = true, error = null) }
        // Cancel the previous load so an older day's result can't overwrite a newer one.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            runSuspendCatching { teacher.sessions(date) }
                .onSuccess { list ->
                    _state.update {
                        // The list is kept in start-time order for display.
                        it.copy(sessions = list.sortedBy { s -> s.startsAt }, loading = false)
                    }
                }
                .onFailure { e -> _state.update { it.copy(loading = false, error = ErrorMapper.map(e)) } }

            // A null date means today, but the notes lookup needs a concrete day.
            val day = date ?: today
            runSuspendCatching { teacher.notedOn(day) }
                .onSuccess { keys -> _state.update { it.copy(noted = keys) } }

            // Keep the holidays, central pending-review count, and unmarked-labs
            // count fresh (the badges read these cache entries).
            runSuspendCatching { timetable.refreshHolidays(day, day) }
            // These refreshes are best-effort: failures are dropped so they never set the view's
            // error.
            runSuspendCatching { absences.refreshPendingCount() }
            runSuspendCatching { teaching.refreshUnmarkedLabs() }
        }
    }

    /** Steps the day view by [days]; landing on today goes back to the default
     *  (null) date. */
    fun moveDay(days: Int) {
        val target = (_state.value.date ?: today).plus(days, DateTimeUnit.DAY)
        // Landing on today stores null, so the view keeps following the clock's today. For
        // example, from the 9th with today the 10th, moveDay(1) gives the 10th, which is stored as
        // null. Clearing sessions hides the old day's list while the new one loads.
        _state.update { it.copy(date = target.takeIf { d -> d != today }, sessions = null) }
        load()
    }

    fun showToday() {
        // Already on today, so there is nothing to reload.
        if (_state.value.date == null) return
        _state.update { it.copy(date = null, sessions = null) }
        load()
    }

    /** Opens [sessionId]'s teaching session and hands its id to [then]. */
    fun open(sessionId: Long, then: (Long) -> Unit) =
        act({ teacher.open(sessionId) }, then)

    /** Starts an ad-hoc session for [offeringId] and hands its id to [then]. */
    fun startAdHoc(offeringId: Long, then: (Long) -> Unit) =
        act({ teacher.startAdHoc(offeringId) }, then)

    /** Moves [session]'s time, then reports the change and reloads. Failures
     *  land in the state's time-change error. */
    fun changeTime(
        session: SessionDto,
        start: LocalTime,
        end: LocalTime,
        reason: TimeChangeReason?,
        note: String,
        then: () -> Unit,
    ) {
        // Ignore a second request while one is in flight; busy is cleared on both success and
        // failure.
        if (_state.value.busy) return
        _state.update { it.copy(busy = true, timeError = null) }
        viewModelScope.launch {
            runSuspendCatching { teacher.changeTime(session.id, start, end, reason, note) }
                .onSuccess { moved ->
                    _state.update { it.copy(busy = false) }
                    _messages.tryEmit(
                        if (moved.timeChanged) Res.string.teacher_time_changed
                        else Res.string.teacher_time_restored,
                    )
                    // The callback runs before the reload starts, so it sees the state as it was
                    // before the reload.
                    then()
                    load()
                }
                .onFailure { e -> _state.update { it.copy(busy = false, timeError = ErrorMapper.map(e)) } }
        }
    }

    /** Clears the time-change error. */
    fun clearTimeError() = _state.update { it.copy(timeError = null) }

    /** Folds a class-notes save/clear into the cached "has note" set right away,
     *  so the list reflects it without waiting for a reload. */
    fun notesSaved(session: SessionDto, kept: Boolean) {
        val key = ClassKeys.of(session)
        _state.update { it.copy(noted = if (kept) it.noted + key else it.noted - key) }
        _messages.tryEmit(
            if (kept) Res.string.teacher_notes_saved else Res.string.teacher_notes_removed,
        )
    }

    private fun act(block: suspend () -> SessionDto, then: (Long) -> Unit) {
        // Same busy guard as changeTime, shared by open and startAdHoc.
        if (_state.value.busy) return
        _state.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            runSuspendCatching { block() }
                .onSuccess { session ->
                    _state.update { it.copy(busy = false) }
                    // The id comes from the returned session, which can differ from the id that
                    // was passed in.
                    then(session.id)
                    load()
                }
                .onFailure { e -> _state.update { it.copy(busy = false, error = ErrorMapper.map(e)) } }
        }
    }
}
