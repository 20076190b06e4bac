package edu.branevia.gicitc.app.feature.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import edu.branevia.gicitc.app.core.AppLanguage
import edu.branevia.gicitc.app.core.DateFormats
import edu.branevia.gicitc.app.core.LocalAppLanguage
import edu.branevia.gicitc.app.data.api.FeedbackItem
import edu.branevia.gicitc.app.data.api.FeedbackStatus
import edu.branevia.gicitc.app.data.api.FeedbackType
import edu.branevia.gicitc.app.data.api.Role
import edu.branevia.gicitc.app.feature.more.roleLabel
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.admin_feedback_status_done
import edu.branevia.gicitc.app.resources.feedback_kind_bug
import edu.branevia.gicitc.app.resources.feedback_kind_feedback
import org.jetbrains.compose.resources.stringResource

// Card for one feedback entry: kind header, author, contact and time, message,
// device line and the admin actions.
@Composable
private fun FeedbackCard(item: FeedbackItem, onToggleDone: () -> Unit, onViewAs: () -> Unit) {
    // Any type other than BUG gets the lightbulb icon, the primary colour and the feedback label.
    val bug = item.type == FeedbackType.BUG
    // Read here so that dates follow the language chosen in the app.
    val language: AppLanguage = LocalAppLanguage.current
    Card(modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    if (bug) Icons.Default.BugReport else Icons.Default.Lightbulb,
                    null,
                    tint = if (bug) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                )
                Text(
                    stringResource(if (bug) Res.string.feedback_kind_bug else Res.string.feedback_kind_feedback),
                    Modifier.padding(start = 8.dp).weight(1f),
                    style = MaterialTheme.typography.labelLarge,
                )
                if (item.status == FeedbackStatus.DONE) {
                    Text(
                        stringResource(Res.string.admin_feedback_status_done),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
            // A blank name or a null role is left out, and the rest is joined with " · ". With
            // neither present, this line still renders, empty, with its top padding.
            val who = listOfNotNull(item.userName.takeIf { it.isNotBlank() }, item.userRole?.let { roleLabel(it) })
                .joinToString(" · ")
            Text(who, style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 8.dp))
            // A blank email or a missing time is left out. The time is formatted for the current
            // app language.
            val contact = listOfNotNull(item.userEmail.takeIf { it.isNotBlank() }, item.createdAt?.let {
                DateFormats.dateTime(it, language)
            }).joinToString(" · ")
            Text(contact, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            Text(item.message, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 8.dp))
            // Only null parts are dropped, so an empty string still adds its " · " separator. The
            // line is hidden only when all three are null.
            val device = listOfNotNull(item.platform, item.appVersion, item.deviceModel).joinToString(" · ")
            if (device.isNotEmpty()) {
                Text(
                    device,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.End,
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            ) {
                // "View as" is only offered for authors with a non-admin role.
                if (item.userRole != null && item.userRole != Role.ADMIN) {
                    TextButton(onClick = onViewAs) { Icon(Icons.Default.Visibility, null) }
                }
                TextButton(onClick = onToggleDone) {
                    // The label depends on the current status, so it changes after each toggle.
                    Text(stringResource(if (item.status == FeedbackStatus.DONE) Res.string.feedback_kind_feedback else Res.string.admin_feedback_status_done))
                }
            }
        }
    }
}
