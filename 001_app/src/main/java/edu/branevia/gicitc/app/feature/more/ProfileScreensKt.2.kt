package edu.branevia.gicitc.app.feature.more

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import edu.branevia.gicitc.app.core.LanguagePreference
import edu.branevia.gicitc.app.core.ThemePreference
import edu.branevia.gicitc.app.platform.Biometrics
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.language_english
import edu.branevia.gicitc.app.resources.language_khmer
import edu.branevia.gicitc.app.resources.language_system
import edu.branevia.gicitc.app.resources.more_settings
import edu.branevia.gicitc.app.resources.push_body
import edu.branevia.gicitc.app.resources.push_title
import edu.branevia.gicitc.app.resources.rate_app
import edu.branevia.gicitc.app.resources.rate_settle_in
import edu.branevia.gicitc.app.resources.settings_about
import edu.branevia.gicitc.app.resources.settings_biometric
import edu.branevia.gicitc.app.resources.settings_biometric_help
import edu.branevia.gicitc.app.resources.settings_language
import edu.branevia.gicitc.app.resources.settings_mobile_data
import edu.branevia.gicitc.app.resources.settings_mobile_data_help
import edu.branevia.gicitc.app.resources.settings_theme
import edu.branevia.gicitc.app.resources.theme_dark
import edu.branevia.gicitc.app.resources.theme_light
import edu.branevia.gicitc.app.resources.theme_system
import edu.branevia.gicitc.app.resources.update_available
import edu.branevia.gicitc.app.ui.common.GicScaffold
import edu.branevia.gicitc.app.ui.common.SectionTitle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

// Scrollable settings list: language, theme, biometric lock, mobile data,
// notifications, about, update and rating rows.
@Composable
fun SettingsScreen(
    viewModel: SettingsViewModel,
    biometrics: Biometrics,
    scope: CoroutineScope,
    promptTitle: String,
    promptSubtitle: String,
    cancel: String,
    onBack: () -> Unit,
    onNotificationPrefs: () -> Unit,
    onReleaseNotes: () -> Unit,
) {
    // Each collected state recomposes the screen on change, so the selected and checked marks
    // follow the view model rather than local UI state.
    val language by viewModel.language.collectAsState()
    val theme by viewModel.theme.collectAsState()
    val biometric by viewModel.biometricLock.collectAsState()
    val mobileData by viewModel.mobileDataDownloads.collectAsState()
    GicScaffold(title = stringResource(Res.string.more_settings), onBack = onBack) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())) {
            SectionTitle(stringResource(Res.string.settings_language))
            // Each row is marked by comparing against the current preference, so at most one row
            // per group is selected.
            ChoiceRow(Res.string.language_system, language == LanguagePreference.SYSTEM) {
                viewModel.setLanguage(LanguagePreference.SYSTEM)
            }
            ChoiceRow(Res.string.language_english, language == LanguagePreference.EN) {
                viewModel.setLanguage(LanguagePreference.EN)
            }
            ChoiceRow(Res.string.language_khmer, language == LanguagePreference.KM) {
                viewModel.setLanguage(LanguagePreference.KM)
            }
            SectionTitle(stringResource(Res.string.settings_theme))
            ChoiceRow(Res.string.theme_system, theme == ThemePreference.SYSTEM) {
                viewModel.setTheme(ThemePreference.SYSTEM)
            }
            ChoiceRow(Res.string.theme_light, theme == ThemePreference.LIGHT) {
                viewModel.setTheme(ThemePreference.LIGHT)
            }
            ChoiceRow(Res.string.theme_dark, theme == ThemePreference.DARK) {
                viewModel.setTheme(ThemePreference.DARK)
            }
            HorizontalDivider(Modifier.padding(top = 8.dp))
            // The lock row appears only for a signed-in user on a device where biometrics are
            // available. Otherwise the stored setting is neither shown nor changed here.
            if (viewModel.signedIn && biometrics.isAvailable()) {
                SwitchRow(
                    title = stringResource(Res.string.settings_biometric),
                    subtitle = stringResource(Res.string.settings_biometric_help),
                    checked = biometric,
                    onChange = { enabled ->
                        scope.launch {
                            // Turning the lock on requires a successful biometric check first.
                            val authenticated = enabled.not() || biometrics.authenticate(
                                promptTitle = promptTitle,
                                promptSubtitle = promptSubtitle,
                                cancel = cancel,
                            )
                            // A failed or cancelled prompt writes nothing, so the switch keeps
                            // showing the stored value read from biometricLock. Turning the lock
                            // off skips the prompt because enabled.not() short-circuits the check.
                            if (authenticated) viewModel.setBiometricLock(enabled)
                        }
                    },
                )
            }
            // Unlike the biometric row, this row is shown whether or not the user is signed in.
            SwitchRow(
                title = stringResource(Res.string.settings_mobile_data),
                subtitle = stringResource(Res.string.settings_mobile_data_help),
                checked = mobileData,
                onChange = viewModel::setMobileDataDownloads,
            )
            // Both notification rows appear only for a signed-in user. The second toggles push
            // registration on tap and has no on or off indicator of its own.
            if (viewModel.signedIn) {
                ListItem(
                    headlineContent = { Text("Notification preferences") },
                    leadingContent = { Icon(Icons.Filled.Notifications, null) },
                    modifier = Modifier.clickable(onClick = onNotificationPrefs),
                )
                ListItem(
                    headlineContent = { Text(stringResource(Res.string.push_title)) },
                    supportingContent = { Text(stringResource(Res.string.push_body)) },
                    leadingContent = { Icon(Icons.Filled.NotificationsActive, null) },
                    modifier = Modifier.clickable(onClick = viewModel::togglePushRegistration),
                )
            }
            HorizontalDivider()
            SectionTitle(stringResource(Res.string.settings_about))
            ListItem(
                headlineContent = { Text(settingsVersionText(viewModel)) },
                supportingContent = { Text("What's new in this release") },
                leadingContent = { Icon(Icons.Filled.ChevronRight, null) },
                modifier = Modifier.clickable(onClick = onReleaseNotes),
            )
            // The update row appears only when the view model reports an update.
            if (viewModel.updateAvailable) {
                ListItem(
                    headlineContent = { Text(stringResource(Res.string.update_available)) },
                    leadingContent = { Icon(Icons.Filled.Refresh, null) },
                    modifier = Modifier.clickable(onClick = viewModel::openUpdate),
                )
            }
            // The subtitle formats daysUntilCanRate into the rate_settle_in string. The row is
            // shown only while canRate is true.
            if (viewModel.canRate) {
                ListItem(
                    headlineContent = { Text(stringResource(Res.string.rate_app)) },
                    supportingContent = { Text(stringResource(Res.string.rate_settle_in, viewModel.daysUntilCanRate)) },
                    leadingContent = { Icon(Icons.Filled.FavoriteBorder, null) },
                    modifier = Modifier.clickable(onClick = viewModel::startInAppRating),
                )
            }
        }
    }
    // The sheet sits outside the scaffold and needs both flags. If canRate turns false while
    // showRatingPrompt is still true, the sheet disappears without submit, later or dismiss being
    // called.
    if (viewModel.showRatingPrompt && viewModel.canRate) {
        RatingPromptSheet(
            state = viewModel.ratingState,
            onSubmit = viewModel::submitRating,
            onLater = viewModel::deferRating,
            onDismissed = viewModel::dismissRating,
        )
    }
}
