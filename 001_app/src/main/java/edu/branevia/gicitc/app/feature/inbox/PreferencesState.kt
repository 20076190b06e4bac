/*
 * items stays null until a load succeeds; saving is true while an update runs.
 */
package edu.branevia.gicitc.app.feature.inbox

import edu.branevia.gicitc.app.data.api.NotificationPreference
import edu.branevia.gicitc.app.data.api.UiError

data class PreferencesState(
    val items: List<NotificationPreference>? = null,
    val error: UiError? = null,
    val saving: Boolean = false,
)
