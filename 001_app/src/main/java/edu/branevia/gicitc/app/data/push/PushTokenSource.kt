package edu.branevia.gicitc.app.data.push

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the current push token. [update] stores a new token; a blank or
 * absent token is stored as `null`.
 */
class PushTokenSource {
    private val _token = MutableStateFlow<String?>(null)
    val token: StateFlow<String?> = _token.asStateFlow()

    fun update(token: String?) {
        // Blank becomes null, so a blank token is never registered or deleted.
        _token.value = token?.takeIf { it.isNotBlank() }
    }
}
