package edu.branevia.gicitc.app.feature.more

/** Forwards the mobile-data toggle to the view model. */
class SettingsSetMobileDataAction(
    private val viewModel: SettingsViewModel,
) : (Boolean) -> Unit {
    /**
     * The toggle's new value passes through unchanged to setMobileData.
     */
    override fun invoke(enabled: Boolean) = viewModel.setMobileData(enabled)
}
