package edu.branevia.gicitc.app.feature.attendance

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import edu.branevia.gicitc.app.core.runSuspendCatching
import edu.branevia.gicitc.app.data.api.ErrorMapper
import edu.branevia.gicitc.app.data.device.DeviceRepository

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Device binding. [DeviceState.thisDeviceId] is this device. */
class DeviceViewModel(private val devices: DeviceRepository) : ViewModel() {

    /**
     * The device id is read once, when the view model is created.
     */
    private val _state = MutableStateFlow(DeviceState(thisDeviceId = devices.deviceId))
    val state: StateFlow<DeviceState> = _state.asStateFlow()

    init {
        load()
    }

    fun load() {
        // Set before launching so the flag and the cleared error show at once.
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            runSuspendCatching { devices.status() }
                .onSuccess { s -> _state.update { it.copy(loading = false, status = s) } }
                .onFailure { e -> _state.update { it.copy(loading = false, error = ErrorMapper.map(e)) } }
        }
    }

    /** Registers this device, then reloads the status. */
    fun register() {
        viewModelScope.launch {
            val result = runSuspendCatching { devices.register() }
            // Refreshes status whether registration succeeded or failed; the error is set after,
            // as load clears it.
            load()
            result.onFailure { e -> _state.update { it.copy(error = ErrorMapper.map(e)) } }
        }
    }

    fun requestChange(reason: String) {
        // Ignores repeat calls while a request is in flight; sending is reset on success or
        // failure.
        if (_state.value.sending) return
        _state.update { it.copy(sending = true, error = null) }
        viewModelScope.launch {
            val result = runSuspendCatching { devices.requestChange(reason) }
            // Reloads after either outcome, before the outcome is shown, as load clears the error.
            load() // reload the status
            result
                .onSuccess { _state.update { it.copy(sending = false, sent = true) } }
                .onFailure { e -> _state.update { it.copy(sending = false, error = ErrorMapper.map(e)) } }
        }
    }
}
