package edu.branevia.gicitc.app.feature.inbox

import edu.branevia.gicitc.app.data.api.NotificationPreference

/**
 * Binds one preference, so each toggle updates only that preference's category.
 */
private class PrefToggleListener(
    private val viewModel: NotificationPrefsViewModel,
    private val pref: NotificationPreference,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        viewModel.change(pref.category, enabled = it)
    }
}
