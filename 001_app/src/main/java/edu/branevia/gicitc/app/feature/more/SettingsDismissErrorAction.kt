/*
 * Adapts the settings view model's dismissError call into a plain no-argument callback.
 */
package edu.branevia.gicitc.app.feature.more

/** Dismisses the settings error. */
class SettingsDismissErrorAction(
    private val viewModel: SettingsViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.dismissError()
}
