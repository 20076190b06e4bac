package edu.branevia.gicitc.app.feature.timetable

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import edu.branevia.gicitc.app.core.DateFormats
import edu.branevia.gicitc.app.core.runSuspendCatching
import edu.branevia.gicitc.app.data.api.ErrorMapper
import edu.branevia.gicitc.app.data.api.GroupMembership
import edu.branevia.gicitc.app.data.api.TimetableGroup
import edu.branevia.gicitc.app.data.api.UserDto
import edu.branevia.gicitc.app.data.repo.TimetableRepository
import edu.branevia.gicitc.app.data.settings.UserPreferences
import kotlin.time.Clock
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime

/** The Monday of the week a date falls in. */
internal fun mondayOf(date: LocalDate): LocalDate =
    date.minus(date.dayOfWeek.isoDayNumber - 1, DateTimeUnit.DAY)

/**
 * ViewModel for the timetable screen. Intents update [TimetableState]; all IO runs here.
 *
 * Groups and weeks render from the cache first, then the live response
 * replaces them. A failed groups load keeps a current selection and still
 * loads its week; a failed week load keeps the data on screen and reports
 * the error (ErrorMapper wording).
 *
 * The groups load is single-flight; a new week load cancels the previous one.
 * "My classes" is shown first when the account has groups of its own or is
 * an exchange account.
 */
class TimetableViewModel(
    private val repository: TimetableRepository,
    private val preferences: UserPreferences,
    private val clock: Clock,
    private val currentUser: () -> UserDto? = { null },
) : ViewModel() {

    private val _state = MutableStateFlow(
        today().let { TimetableState(week = mondayOf(it), today = it) },
    )
    val state: StateFlow<TimetableState> = _state.asStateFlow()

    private var groupsJob: Job? = null
    private var weekJob: Job? = null

    init {
        loadGroups(force = false)
    }

    // The day boundary follows DateFormats.zone, not the device zone.
    private fun today(): LocalDate = clock.now().toLocalDateTime(DateFormats.zone).date

    // --- Intents ---

    /** Rolls "today" forward, then reloads groups (and the week) with force. */
    fun refresh() {
        _state.update { it.copy(today = today()) }
        loadGroups(force = true)
    }

    fun selectGroup(group: TimetableGroup) {
        // Choosing the current group again is a no-op, so its rendered week is not cleared.
        if (group.key == _state.value.selected?.key) return
        preferences.timetableGroup = group.key
        _state.update { it.copy(selected = group, data = null, updatedAt = null, error = null) }
        loadWeek()
    }

    fun previousWeek() {
        val s = _state.value
        // Prefer the neighbor week provided with the loaded data; fall back to 7 days.
        val previous = s.data?.takeIf { it.weekStart == s.week }?.previousWeek
            ?: s.week.minus(7, DateTimeUnit.DAY)
        showWeek(previous)
    }

    fun nextWeek() {
        val s = _state.value
        // Neighbor weeks from the data are used only when that data belongs to the displayed week.
        val next = s.data?.takeIf { it.weekStart == s.week }?.nextWeek
            ?: s.week.plus(7, DateTimeUnit.DAY)
        showWeek(next)
    }

    fun thisWeek() {
        // Re-anchor "today" before jumping to the current week.
        _state.update { it.copy(today = today()) }
        // Read after the update so thisWeek reflects the new today.
        showWeek(_state.value.thisWeek)
    }

    private fun showWeek(date: LocalDate) {
        val monday = mondayOf(date)
        // Returns early only when this week already has data, so choosing the same week after a
        // failed load retries it.
        if (monday == _state.value.week && _state.value.data != null) return
        _state.update { it.copy(week = monday, data = null, updatedAt = null, error = null) }
        loadWeek()
    }

    // --- Loading ---

    private fun loadGroups(force: Boolean) {
        // Single-flight: a call made while groups are still loading is dropped, even a forced
        // refresh, so that refresh gets no force of its own.
        if (groupsJob?.isActive == true) return
        groupsJob = viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null) }

            // Render the persisted snapshot immediately, then verify live.
            if (!_state.value.groupsLoaded) {
                repository.cachedGroups()?.let { cached ->
                    applyGroups(cached.data)
                    // Runs after applyGroups because that call decides the selection whose cached
                    // week is shown.
                    showCachedWeek()
                }
            }

            runSuspendCatching { repository.refreshGroups(force = force) }
                .onSuccess { groups ->
                    applyGroups(groups)
                    // Without a selection there is no week to load.
                    if (_state.value.selected == null) {
                        _state.update { it.copy(loading = false) }
                    } else {
                        loadWeek(force = force)
                    }
                }
                .onFailure { throwable ->
                    // An exchange account still gets "My classes" when the
                    // groups cannot be loaded.
                    if (_state.value.selected == null) {
                        val user = currentUser()
                        // With an empty list, an exchange account still gets "My classes" as its
                        // only choice and auto-selection, so the check below finds a selection and
                        // loads its week.
                        if (user?.exchange == true) applyGroups(emptyList())
                    }
                    if (_state.value.selected != null) {
                        // Silent: the current groups stand; the week may
                        // still load (cache fallback lives there too).
                        loadWeek(force = force)
                    } else {
                        // An error is shown only when there is no selection. Otherwise the failure
                        // stays silent and the week load reports its own result.
                        _state.update { it.copy(loading = false, error = ErrorMapper.map(throwable)) }
                    }
                }
        }
    }

    /** Orders teaching groups first, then studying groups, then the rest.
     *  "My classes" is put in front when the account has groups of its own
     *  or is an exchange account. */
    private fun applyGroups(groups: List<TimetableGroup>) {
        // sortedBy is stable, so groups of the same rank keep the repository's order.
        val ordered = groups.sortedBy {
            when (it.mine) {
                GroupMembership.TEACHING -> 0
                GroupMembership.STUDYING -> 1
                null -> 2
            }
        }
        val user = currentUser()
        val exchange = user?.exchange == true
        val hasMine = ordered.any { it.mine != null }
        val showMine = exchange || hasMine
        // Auto-selection prefers "my classes" for exchange accounts and when
        // the account studies or teaches in more than one group.
        val studyingMine = ordered.count { it.mine == GroupMembership.STUDYING }
        val teachingMine = ordered.count { it.mine == GroupMembership.TEACHING }
        // With one studying group and no exchange flag, preferMine is false, so that group itself
        // is picked through ordered.firstOrNull().
        val preferMine = showMine && (exchange || studyingMine > 1 || teachingMine > 1)
        val choices = if (showMine) listOf(TimetableGroup.MY_CLASSES) + ordered else ordered

        // Fallback example: an exchange account with no groups has ordered = [] and choices =
        // [MY_CLASSES], so the last step still selects "My classes".
        _state.update { s ->
            // Keep the current selection, then the remembered one; nothing
            // is persisted here.
            val selected = choices.firstOrNull { it.key == s.selected?.key }
                ?: choices.firstOrNull { it.key == preferences.timetableGroup }
                ?: (if (preferMine) TimetableGroup.MY_CLASSES else null)
                ?: ordered.firstOrNull()
                ?: choices.firstOrNull()
            // A silent group refresh must not blank a rendered week for the
            // same selection — only a real selection change drops the data.
            val changed = selected?.key != s.selected?.key
            s.copy(
                groups = ordered,
                showMine = showMine,
                groupsLoaded = true,
                selected = selected,
                data = if (changed) null else s.data,
                updatedAt = if (changed) null else s.updatedAt,
            )
        }
    }

    /** Render the persisted week for the CURRENT (group, week) immediately.
     *  Returns whether a snapshot existed. */
    private suspend fun showCachedWeek(): Boolean {
        val s = _state.value
        val group = s.selected ?: return false
        val cached = repository.cachedWeek(group, s.week) ?: return false
        _state.update {
            // The cache read suspends, so the user may have switched group or week meanwhile; the
            // snapshot is applied only if both still match.
            if (it.selected?.key == group.key && it.week == s.week) {
                it.copy(data = cached.data, updatedAt = cached.updatedAt)
            } else {
                it
            }
        }
        return true
    }

    private fun loadWeek(force: Boolean = false) {
        val selected = _state.value.selected ?: return
        val week = _state.value.week
        // Only the latest (group, week) load runs. The key and week check on the response also
        // guards against a result that lands before the cancel takes effect.
        weekJob?.cancel()
        weekJob = viewModelScope.launch {
            // Render the cached copy first when nothing is on screen.
            if (_state.value.data == null) showCachedWeek()

            _state.update { it.copy(loading = true, error = null) }

            runSuspendCatching {
                // today is read when the job starts, which is why refresh and thisWeek update it
                // before loading.
                repository.loadWeek(selected, week, _state.value.today, force = force)
            }
                .onSuccess { cached ->
                    _state.update {
                        // Ignore a response for a (group, week) the user has moved past.
                        if (it.selected?.key == selected.key && it.week == week) {
                            // Re-anchors the week to the response's own weekStart, so the visible
                            // week follows the data that was returned.
                            it.copy(
                                week = mondayOf(cached.data.weekStart),
                                data = cached.data,
                                updatedAt = cached.updatedAt,
                                loading = false,
                                error = null,
                            )
                        } else {
                            it
                        }
                    }
                }
                .onFailure { throwable ->
                    _state.update {
                        if (it.selected?.key == selected.key && it.week == week) {
                            it.copy(loading = false, error = ErrorMapper.map(throwable))
                        } else {
                            it
                        }
                    }
                }
        }
    }
}
