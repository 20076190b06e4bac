package edu.branevia.gicitc.app.feature.more

import androidx.compose.foundation.clickable
import androidx.compose.material3.ListItem
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import edu.branevia.gicitc.app.core.LanguagePreference
import edu.branevia.gicitc.app.core.ThemePreference
import edu.branevia.gicitc.app.data.api.UiError
import edu.branevia.gicitc.app.data.api.UserDto
import edu.branevia.gicitc.app.data.auth.SessionState

private typealias SessionDelegate = State<SessionState>
private typealias UiDelegate = State<ProfileUiState>
/**
 * MutableState rather than State, because both name fields are written through setName and
 * setNameKm.
 */
private typealias NameDelegate = MutableState<String>
private typealias LanguageDelegate = State<LanguagePreference>
private typealias ThemeDelegate = State<ThemePreference>
private typealias BiometricDelegate = State<Boolean>
private typealias MobileDataDelegate = State<Boolean>
private typealias ErrorDelegate = State<edu.branevia.gicitc.app.data.api.UiError>

// A list row with a trailing switch; tapping anywhere on the row toggles it.
@Composable
private fun SwitchRow(title: String, subtitle: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // Keyed on checked and onChange so the row's click lambda is rebuilt when either changes; a
    // stale lambda would send the old negation and flip the switch the wrong way. The row sends
    // !checked, while the Switch sends its own new value.
    val onClick = remember(checked, onChange) { { onChange(!checked) } }
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = { Text(subtitle) },
        trailingContent = {
            Switch(checked = checked, onCheckedChange = onChange)
        },
        modifier = Modifier.clickable(onClick = onClick),
    )
}

/**
 * Reading .value during composition subscribes the caller, so it recomposes when the session
 * changes.
 */
private fun sessionOf(sessionDelegate: SessionDelegate): edu.branevia.gicitc.app.data.auth.SessionState = sessionDelegate.value

private fun uiStateOf(uiDelegate: UiDelegate): ProfileUiState = uiDelegate.value

private fun nameOf(nameDelegate: NameDelegate): String = nameDelegate.value

/**
 * Writing .value triggers recomposition of everything that read it.
 */
private fun setName(nameDelegate: NameDelegate, value: String) {
    nameDelegate.value = value
}

private fun nameKmOf(nameKmDelegate: NameDelegate): String = nameKmDelegate.value

private fun setNameKm(nameKmDelegate: NameDelegate, value: String) {
    nameKmDelegate.value = value
}

private fun confirmSignOutOf(confirmSignOutDelegate: MutableState<Boolean>): Boolean = confirmSignOutDelegate.value

private fun setConfirmSignOut(confirmSignOutDelegate: MutableState<Boolean>, value: Boolean) {
    confirmSignOutDelegate.value = value
}

private fun languageOf(languageDelegate: LanguageDelegate): LanguagePreference = languageDelegate.value

private fun themeOf(themeDelegate: ThemeDelegate): ThemePreference = themeDelegate.value

private fun biometricOf(biometricDelegate: BiometricDelegate): Boolean = biometricDelegate.value

private fun mobileDataOf(mobileDataDelegate: MobileDataDelegate): Boolean = mobileDataDelegate.value

private fun errorOf(errorDelegate: ErrorDelegate): edu.branevia.gicitc.app.data.api.UiError = errorDelegate.value

@Composable
private fun userEmailText(user: edu.branevia.gicitc.app.data.api.UserDto) {
    Text(user.email)
}

@Composable
private fun itemText(item: String) {
    Text(item)
}

@Composable
private fun exchangeText(exchange: String) {
    Text(exchange)
}

// Name inputs are capped at 100 characters.
private fun onNameChanged(nameDelegate: MutableState<String>, value: String) {
    // A 120-character paste keeps only the first 100 characters, with no error shown.
    setName(nameDelegate, value.take(100))
}

/**
 * Uses the same 100-character cap as the other name field.
 */
private fun onNameKmChanged(nameKmDelegate: MutableState<String>, value: String) {
    setNameKm(nameKmDelegate, value.take(100))
}
