/*
 * Exposes the settings view model's rateApp call as a callable object.
 */
package edu.branevia.gicitc.app.feature.more

/** Rate-the-app link. */
class SettingsRateAppAction(
    private val viewModel: SettingsViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.rateApp()
}
