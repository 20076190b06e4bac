/*
 * Holds the screen state for registering this device as a department device: it fetches the
 * current registration on creation, takes label edits and submits the trimmed label. Each action
 * first sets a loading or saving flag, then launches a coroutine in viewModelScope and folds the
 * result back into the one state flow, mapping failures through ErrorMapper.
 */
package edu.branevia.gicitc.app.feature.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import edu.branevia.gicitc.app.data.api.ApiException
import edu.branevia.gicitc.app.data.api.DepartmentDeviceRegistration
import edu.branevia.gicitc.app.data.api.ErrorMapper
import edu.branevia.gicitc.app.data.api.GicitcApi
import edu.branevia.gicitc.app.data.device.DeviceIdentity
import edu.branevia.gicitc.app.platform.DeviceInfo

import kotlin.coroutines.cancellation.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Loads and registers this device as a department device. */
class DepartmentDeviceViewModel(
    private val api: GicitcApi,
    private val identity: DeviceIdentity,
    private val deviceInfo: DeviceInfo,
) : ViewModel() {
    /**
     * Starts with the device id filled in and loading true, so the screen shows progress before
     * the first fetch returns.
     */
    private val _state = MutableStateFlow(
        DepartmentDeviceState(deviceId = identity.deviceId()),
    )
    val state: StateFlow<DepartmentDeviceState> = _state.asStateFlow()

    /**
     * The registration is fetched as soon as the view model is created.
     */
    init {
        load()
    }

    /** Fetches this device's department registration; a 404 means it is not registered yet. */
    fun load() {
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            // Cancellation is rethrown; other exceptions become a failed result.
            val result = try {
                Result.success(api.departmentDevice(identity.deviceId()))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            result
                .onSuccess { device ->
                    _state.update { it.copy(loading = false, device = device, label = device.label) }
                }
                .onFailure { error ->
                    val unknown = error is ApiException && error.status == 404
                    // A 404 ApiException means the device is not registered yet, so the device is
                    // cleared and no error is shown. Other failures become a UiError.
                    _state.update {
                        it.copy(
                            loading = false,
                            device = null,
                            error = if (unknown) null else ErrorMapper.map(error),
                        )
                    }
                }
        }
    }

    /** Accepts label input of at most 100 characters. */
    fun label(text: String) {
        // Longer input is dropped, not truncated: a pasted 101-character text leaves the current
        // label as it was.
        if (text.length <= 100) _state.update { it.copy(label = text) }
    }

    /** Registers this device under the trimmed label. */
    fun save() {
        val label = _state.value.label.trim()
        // A label of only spaces trims to empty and is not sent. The saving check ignores repeated
        // taps while a request is running.
        if (label.isEmpty() || _state.value.saving) return
        _state.update { it.copy(saving = true, error = null) }
        viewModelScope.launch {
            // Cancellation is rethrown; other exceptions become a failed result.
            val result = try {
                Result.success(
                    api.registerDepartmentDevice(
                        DepartmentDeviceRegistration(
                            deviceId = identity.deviceId(),
                            label = label,
                            platform = deviceInfo.platform.apiName,
                        ),
                    ),
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            // On success the label shown is the one on the returned device. On failure the
            // previous device stays.
            result.onSuccess { device ->
                _state.update { it.copy(device = device, label = device.label, saving = false) }
            }.onFailure { error ->
                _state.update { it.copy(saving = false, error = ErrorMapper.map(error)) }
            }
        }
    }
}
