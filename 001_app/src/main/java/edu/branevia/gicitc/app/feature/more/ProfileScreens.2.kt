package edu.branevia.gicitc.app.feature.more

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import edu.branevia.gicitc.app.platform.Biometrics
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.action_cancel
import edu.branevia.gicitc.app.resources.biometric_prompt_subtitle
import edu.branevia.gicitc.app.resources.biometric_prompt_title
import edu.branevia.gicitc.app.resources.settings_title
import edu.branevia.gicitc.app.ui.common.AppScaffold
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

// ---------- Settings ----------

/**
 * App preferences: language, theme, biometric sign-in and mobile data, with links to
 * notification preferences and release notes.
 */
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onNotificationPrefs: () -> Unit,
    onReleaseNotes: () -> Unit,
) {
    val viewModel: SettingsViewModel = koinViewModel()
    // Collection pauses while the screen's lifecycle is below STARTED.
    val language by viewModel.language.collectAsStateWithLifecycle()
    val theme by viewModel.theme.collectAsStateWithLifecycle()
    val biometric by viewModel.biometric.collectAsStateWithLifecycle()
    val mobileData by viewModel.mobileData.collectAsStateWithLifecycle()
    val error by viewModel.error.collectAsStateWithLifecycle()

    val biometrics: Biometrics = koinInject()
    // This scope is cancelled when the screen leaves composition, which also cancels any coroutine
    // started from it.
    val scope = rememberCoroutineScope()
    // stringResource works only during composition, so the prompt strings are resolved here for
    // the biometric prompt launched later from the coroutine scope.
    val promptTitle = stringResource(Res.string.biometric_prompt_title)
    val promptSubtitle = stringResource(Res.string.biometric_prompt_subtitle)
    val cancel = stringResource(Res.string.action_cancel)

    AppScaffold(title = stringResource(Res.string.settings_title), onBack = onBack) { padding ->
        settingsContent(
            viewModel, biometrics, scope, promptTitle, promptSubtitle, cancel,
            onNotificationPrefs, onReleaseNotes, language, theme, biometric, mobileData, padding,
        )
    }

    // Shows the view model's error until it is dismissed.
    error?.let { shownError ->
        val dismiss = remember(viewModel) { viewModel::dismissError }
        AlertDialog(
            onDismissRequest = dismiss,
            confirmButton = { errorDialogConfirm(viewModel = viewModel) },
            text = { errorDialogText(error = shownError) },
        )
    }
}

/** A row with a radio button, used for the single-select language/theme choices. */
@Composable
private fun ChoiceRow(label: StringResource, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .selectable(selected = selected, role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The onClick is null so the button is not a separate touch target; the row's selectable
        // handles clicks and announces the choice once as a radio button.
        RadioButton(selected = selected, onClick = null)
        Text(stringResource(label), Modifier.padding(start = 16.dp))
    }
}
