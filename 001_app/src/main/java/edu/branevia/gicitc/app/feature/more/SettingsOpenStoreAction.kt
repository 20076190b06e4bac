/*
 * Exposes the settings view model's openStore call as a no-argument callback.
 */
package edu.branevia.gicitc.app.feature.more

/** Opens the store. */
class SettingsOpenStoreAction(
    private val viewModel: SettingsViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.openStore()
}
