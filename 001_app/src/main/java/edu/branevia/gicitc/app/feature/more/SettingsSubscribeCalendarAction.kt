/*
 * Adapts the settings view model's subscribeCalendar call into a no-argument function object.
 */
package edu.branevia.gicitc.app.feature.more

/** Starts the calendar subscription. */
class SettingsSubscribeCalendarAction(
    private val viewModel: SettingsViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.subscribeCalendar()
}
