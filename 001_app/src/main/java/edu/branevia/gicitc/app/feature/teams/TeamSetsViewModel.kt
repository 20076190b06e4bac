package edu.branevia.gicitc.app.feature.teams

import androidx.lifecycle.viewModelScope
import edu.branevia.gicitc.app.data.api.ErrorMapper
import edu.branevia.gicitc.app.data.api.TeamSetSummary
import edu.branevia.gicitc.app.data.api.TeamSplit
import edu.branevia.gicitc.app.data.api.UiError
import edu.branevia.gicitc.app.data.repo.TeamRepository
import edu.branevia.gicitc.app.ui.common.CachedScreenViewModel
import edu.branevia.gicitc.app.ui.common.Loadable
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** The team sets of one offering, cached like any other screen, plus creating a new set.
 *
 * [create] reports a failure through [actionError] and hands the new set's id to its
 * callback on success. */
class TeamSetsViewModel(
  private val offeringId: Long,
  private val teams: TeamRepository,
) : CachedScreenViewModel() {

  /**
   * state comes only from teams.sets; refresh just calls teams.refreshSets and never writes state
   * itself.
   */
  val state: StateFlow<Loadable<List<TeamSetSummary>>> = asLoadable(teams.sets(offeringId))

  /** True while a create is in flight. */
  private val _busy = MutableStateFlow(false)
  val busy: StateFlow<Boolean> = _busy.asStateFlow()

  /** A create's failure. Cleared on [errorShown]. */
  private val _actionError = MutableStateFlow<UiError?>(null)
  val actionError: StateFlow<UiError?> = _actionError.asStateFlow()

  /**
   * Loading starts as soon as the view model exists, not when the screen first collects state.
   */
  init {
    refresh()
  }

  fun refresh() {
    launchRefresh { teams.refreshSets(offeringId) }
  }

  /** Creates a new set, then passes its id to [onCreated]. Ignored while another create runs. */
  fun create(title: String, split: TeamSplit, number: Int, onCreated: (Long) -> Unit) {
    // Checked and set before launch, so a second call made before the coroutine starts is already
    // refused.
    if (_busy.value) return
    _busy.value = true
    viewModelScope.launch {
      // Cancellation is rethrown; any other exception becomes a failed result.
      val result = try {
        Result.success(teams.create(offeringId, title, split, number))
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        Result.failure(e)
      }
      // onCreated runs only on success; a failure stays in actionError until errorShown clears it.
      result
        .onSuccess { onCreated(it.setId) }
        .onFailure { _actionError.value = ErrorMapper.map(it) }
      _busy.value = false
    }
  }

  fun errorShown() {
    _actionError.value = null
  }
}
