package edu.branevia.gicitc.app.feature.more

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import edu.branevia.gicitc.app.data.api.ErrorMapper
import edu.branevia.gicitc.app.data.api.FeedbackKind
import edu.branevia.gicitc.app.data.api.FeedbackRequest
import edu.branevia.gicitc.app.data.api.GicitcApi
import edu.branevia.gicitc.app.platform.DeviceInfo
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Bug reports & suggestions. The client attaches its device model
 * to every report.
 */
class FeedbackViewModel(
    private val api: GicitcApi,
    private val device: DeviceInfo,
) : ViewModel() {

    private val _state = MutableStateFlow(FeedbackState())
    val state: StateFlow<FeedbackState> = _state.asStateFlow()

    fun setKind(kind: FeedbackKind) = _state.update { it.copy(kind = kind, error = null) }
    fun setMessage(text: String) = _state.update { it.copy(message = text.take(MAX_FEEDBACK), error = null) }

    fun send() {
        val current = _state.value
        if (!current.canSend) return
        _state.update { it.copy(sending = true, error = null) }
        viewModelScope.launch {
            try {
                api.sendFeedback(
                    FeedbackRequest(
                        kind = current.kind,
                        message = current.message.trim(),
                        deviceModel = device.model,
                    ),
                )
                _state.update { it.copy(sending = false, sent = true) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(sending = false, error = ErrorMapper.map(e)) }
            }
        }
    }
}
