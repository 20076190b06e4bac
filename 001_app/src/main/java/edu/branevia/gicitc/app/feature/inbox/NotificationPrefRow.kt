/*
 * Renders one notification preference as a padded column holding its label and two labelled
 * switches, followed by a divider. The switches only display pref.push and pref.email and pass
 * each toggle to the caller's callbacks, so a switch changes position only once the caller
 * supplies an updated pref.
 */
package edu.branevia.gicitc.app.feature.inbox

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import edu.branevia.gicitc.app.core.AppLanguage
import edu.branevia.gicitc.app.core.localized
import edu.branevia.gicitc.app.data.api.NotificationPreference
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.notification_email
import edu.branevia.gicitc.app.resources.notification_push

import org.jetbrains.compose.resources.stringResource

/** One notification category with its Push and Email switches, both disabled while [saving]. */
@Composable
internal fun NotificationPrefRow(
    pref: NotificationPreference,
    language: AppLanguage,
    saving: Boolean,
    onPush: (Boolean) -> Unit,
    onEmail: (Boolean) -> Unit,
) {
    Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
        // A blank English label falls back to the raw category value before localized picks the
        // text for the current language.
        Text(
            text = localized(
                pref.labelEn.ifBlank { pref.category },
                pref.labelKm,
                language,
            ),
            style = MaterialTheme.typography.titleMedium,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weighted label fills the leftover width, which pushes the switch to the row's
            // end.
            Text(stringResource(Res.string.notification_push), modifier = Modifier.weight(1f))
            Switch(
                checked = pref.push,
                onCheckedChange = onPush,
                enabled = !saving,
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(Res.string.notification_email), modifier = Modifier.weight(1f))
            Switch(
                checked = pref.email,
                onCheckedChange = onEmail,
                enabled = !saving,
            )
        }
    }
    // The divider is emitted outside the Column, so it takes none of the row's padding and lands
    // as a sibling in the caller's layout.
    HorizontalDivider()
}
