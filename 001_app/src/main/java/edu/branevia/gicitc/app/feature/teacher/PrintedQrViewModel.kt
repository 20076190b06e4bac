/*
 * Loads an offering's printed QR info on creation and lets the screen enable, disable or
 * regenerate it, publishing every result through one StateFlow. Loads and actions both write the
 * info field, so whichever finishes last wins; only actions are guarded by busy.
 */
package edu.branevia.gicitc.app.feature.teacher

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import edu.branevia.gicitc.app.core.runSuspendCatching
import edu.branevia.gicitc.app.data.api.ErrorMapper
import edu.branevia.gicitc.app.data.api.GicitcApi
import edu.branevia.gicitc.app.data.api.PrintedQrInfo

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PrintedQrViewModel(
    private val offeringId: Long,
    private val api: GicitcApi,
) : ViewModel() {

    private val _state = MutableStateFlow(PrintedQrState())
    val state: StateFlow<PrintedQrState> = _state.asStateFlow()

    init {
        // Loading begins as soon as the view model is created.
        load()
    }

    fun load() {
        // Only the old load error is cleared; earlier info stays visible during a retry.
        _state.update { it.copy(loadError = null) }
        viewModelScope.launch {
            runSuspendCatching { api.printedQr(offeringId) }
                .onSuccess { info -> _state.update { it.copy(info = info) } }
                .onFailure { e -> _state.update { it.copy(loadError = ErrorMapper.map(e)) } }
        }
    }

    fun setEnabled(enabled: Boolean) {
        // Each action returns fresh info, which replaces the current info on success.
        change { api.setPrintedQr(offeringId, enabled) }
    }

    fun regenerate() {
        change { api.regeneratePrintedQr(offeringId) }
    }

    // Ignores new actions while a previous one is still running.
    private fun change(call: suspend () -> PrintedQrInfo) {
        // A second action while busy is dropped silently, with no error set.
        if (_state.value.busy) return
        _state.update { it.copy(busy = true, actionError = null) }
        viewModelScope.launch {
            runSuspendCatching { call() }
                .onSuccess { info -> _state.update { it.copy(busy = false, info = info) } }
                .onFailure { e -> _state.update { it.copy(busy = false, actionError = ErrorMapper.map(e)) } }
        }
    }
}
