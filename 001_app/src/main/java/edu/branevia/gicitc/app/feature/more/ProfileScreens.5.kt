package edu.branevia.gicitc.app.feature.more

import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import edu.branevia.gicitc.app.data.api.UiError
import edu.branevia.gicitc.app.ui.common.errorText
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.action_retry
import org.jetbrains.compose.resources.stringResource

/**
 * Keying remember on the view model means a different view model instance gets a fresh handler
 * instead of reusing one bound to the old instance.
 */
@Composable
private fun SettingsRetryButton(viewModel: SettingsViewModel) {
    // The click handler is a function reference, remembered per view model
    TextButton(onClick = remember(viewModel) { viewModel::load }) {
        Text(stringResource(Res.string.action_retry))
    }
}

@Composable
private fun SettingsErrorMessage(error: UiError) {
    Text(errorText(error))
}

@Composable
private fun SwitchRowTitle(title: String) {
    Text(title)
}

@Composable
private fun SwitchRowSubtitle(subtitle: String) {
    Text(subtitle)
}

@Composable
private fun SwitchRowToggle(checked: Boolean, onChange: (Boolean) -> Unit) {
    // The switch shows only the passed-in state; a tap calls onChange, and the caller must supply
    // the new value.
    Switch(checked = checked, onCheckedChange = onChange)
}
