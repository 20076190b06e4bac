package edu.branevia.gicitc.app.feature.attendance

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import edu.branevia.gicitc.app.data.api.DeviceRegistrationResult
import edu.branevia.gicitc.app.data.device.DeviceRepository
import edu.branevia.gicitc.app.data.repo.AttendanceRepository
import edu.branevia.gicitc.app.data.repo.CheckInOutcome
import edu.branevia.gicitc.app.data.repo.CheckInService
import edu.branevia.gicitc.app.platform.GeoLocation
import edu.branevia.gicitc.app.platform.LocationProvider

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Owns a check-in attempt for one [CheckInArgs]: the optional location fix
 * plus the sending UI. The first submission starts on creation.
 */
class CheckInViewModel(
    args: CheckInArgs,
    private val service: CheckInService,
    private val locationProvider: LocationProvider,
    private val attendance: AttendanceRepository,
    private val devices: DeviceRepository,
) : ViewModel() {

    private val _state = MutableStateFlow<CheckInUiState>(CheckInUiState.Sending(attempt = 1))
    val state: StateFlow<CheckInUiState> = _state.asStateFlow()

    private val token = args.token
    private val code = args.code

    /** Location from the last permission grant; reused within this attempt. */
    private var location: GeoLocation? = null

    /**
     * Declared after token, code and location: Kotlin runs initializers in order, so moving this
     * block up would submit before those fields are set.
     */
    init {
        submit()
    }

    /** Runs the submission and maps the outcome onto the UI state. */
    fun submit() {
        // Reset to attempt 1 so a re-submission shows sending at once; the callback then reports
        // later attempt numbers.
        _state.value = CheckInUiState.Sending(attempt = 1)
        viewModelScope.launch {
            val outcome = service.checkIn(token, code, location) { attempt ->
                _state.value = CheckInUiState.Sending(attempt = attempt)
            }
            _state.value = when (outcome) {
                is CheckInOutcome.Done -> CheckInUiState.Result(outcome.result)
                CheckInOutcome.LocationRequired -> CheckInUiState.LocationExplanation
                CheckInOutcome.NetworkFailed -> CheckInUiState.NetworkFailed
                is CheckInOutcome.Failed -> CheckInUiState.Failed(outcome.error)
            }
            // An accepted check-in refreshes today's attendance; a failed
            // refresh is ignored.
            val accepted = (outcome as? CheckInOutcome.Done)?.result?.accepted == true
            // The result state is already set above, so the outcome shows without waiting for this
            // refresh.
            if (accepted) {
                try {
                    attendance.refreshToday()
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so clearing the ViewModel still stops this
                    // coroutine; the general catch below would otherwise swallow it.
                    throw e
                } catch (e: Exception) {
                    // ignored
                }
            }
        }
    }

    /**
     * The location permission outcome. A denial drops straight to the
     * "needs-location" block.
     */
    fun onLocationPermission(granted: Boolean) {
        if (!granted) {
            _state.value = CheckInUiState.LocationUnavailable
            return
        }
        _state.value = CheckInUiState.Locating
        viewModelScope.launch {
            val fix = try {
                locationProvider.currentLocation()
            } catch (e: CancellationException) {
                // Any other error is treated the same as getting no fix.
                throw e
            } catch (e: Exception) {
                null
            }
            if (fix == null) {
                // No fix at all despite the permission: block the scan.
                _state.value = CheckInUiState.LocationUnavailable
            } else {
                // Stored before submit() so the retried check-in sends this fix.
                location = fix
                submit()
            }
        }
    }

    /** Drops the stored location and shows the location explanation again. */
    fun retryWithNewLocation() {
        // The next submit() sends no location until a new permission grant supplies one.
        location = null
        _state.value = CheckInUiState.LocationExplanation
    }

    /**
     * "This is my device". Registers this device and retries the check-in,
     * unless another device is already registered - then [onOtherDevice]
     * is called instead.
     */
    fun registerDevice(onOtherDevice: () -> Unit) {
        viewModelScope.launch {
            val result = try {
                devices.register()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            // A failed registration (null) still falls through to submit(); only
            // OTHER_DEVICE_REGISTERED stops the retry.
            if (result == DeviceRegistrationResult.OTHER_DEVICE_REGISTERED) {
                onOtherDevice()
            } else {
                submit()
            }
        }
    }
}
