package edu.branevia.gicitc.app.feature.more

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import edu.branevia.gicitc.app.core.DateFormats
import edu.branevia.gicitc.app.core.localized
import edu.branevia.gicitc.app.data.api.UserDto
import edu.branevia.gicitc.app.data.auth.isViewedAs
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.profile_exchange
import edu.branevia.gicitc.app.resources.profile_exchange_until
import edu.branevia.gicitc.app.ui.common.ErrorBanner
import org.jetbrains.compose.resources.stringResource

// ---- Profile -------------------------------------------------------------

/** The signed-in user's profile: identity header, details, editable names and account actions. */
@Composable
fun ProfileScreen(
    user: UserDto,
    onChangePassword: () -> Unit,
    onDevice: () -> Unit,
    viewModel: ProfileViewModel,
) {
    val language = useLanguage()
    // Seeded once from the user passed in and not keyed on it, so typed edits survive
    // recomposition; a later change to user does not reset the fields. A null name starts as an
    // empty field.
    var name by remember { mutableStateOf(user.displayName ?: "") }
    var nameKm by remember { mutableStateOf(user.displayNameKm ?: "") }
    // Collected here so the save button and error banner follow the view model's saving and error
    // state.
    val ui by viewModel.state.collectAsState()
    var confirmSignOut by remember { mutableStateOf(false) }
    Scaffold { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .imePadding()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Identity header.
            Row(
                modifier = Modifier.padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Falls back to the email when there is no display name. The same string feeds
                // both the initials badge and the title, so the two always match.
                val shown = localized(user.displayName ?: user.email, user.displayNameKm, language)
                Box(
                    modifier =
                        Modifier
                            .size(64.dp)
                            .background(MaterialTheme.colorScheme.primaryContainer, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = initials(shown),
                        style = MaterialTheme.typography.titleLarge,
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                    )
                }
                Column(modifier = Modifier.padding(start = 16.dp)) {
                    Text(
                        shown,
                        style = MaterialTheme.typography.titleLarge,
                    )
                    Text(
                        roleLabel(user.role),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            ListItem(
                headlineContent = { Text(user.email) },
                overlineContent = { Text("Email") },
            )
            // The student card row appears only when the user has a student ID.
            user.studentId?.let { studentId ->
                ListItem(
                    headlineContent = { Text(studentId) },
                    overlineContent = { Text("Student card") },
                )
            }
            // listOfNotNull drops a blank home institution and a missing end date, so no empty " ·
            // " segments appear. With neither set, the line is just the exchange label.
            if (user.exchange) {
                // Exchange label, then the home institution and end date when known.
                val exchange = listOfNotNull(
                    stringResource(Res.string.profile_exchange),
                    user.homeInstitution?.takeIf { it.isNotBlank() },
                    user.exchangeEndsOn?.let { stringResource(Res.string.profile_exchange_until, DateFormats.date(it, language)) },
                ).joinToString(" · ")
                ListItem(
                    headlineContent = { Text(exchange) },
                    leadingContent = { Icon(Icons.Default.School, contentDescription = null) },
                )
            }
            Column(
                modifier = Modifier.padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("Full name") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = nameKm,
                    onValueChange = { nameKm = it },
                    label = { Text("Khmer name") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The error from the last save attempt is shown directly above the button that
                // retries it.
                ui.error?.let { ErrorBanner(it, null) }
                // Disabled while a save is running, so repeated taps cannot start overlapping
                // saves. Both fields are sent exactly as typed, including empty strings.
                Button(onClick = { viewModel.save(name, nameKm) }, enabled = !ui.saving) {
                    Text("Save")
                }
            }
            HorizontalDivider()
            ListItem(
                modifier = Modifier.clickable(onClick = onChangePassword),
                leadingContent = { Icon(Icons.Default.Lock, contentDescription = null) },
                headlineContent = { Text("Change password") },
            )
            ListItem(
                modifier = Modifier.clickable(onClick = onDevice),
                leadingContent = { Icon(Icons.Default.QrCode2, contentDescription = null) },
                headlineContent = { Text("Your device") },
            )
            // A viewed-as session gets the "View as student" action in place of sign-out, so
            // sign-out is never offered in that mode.
            if (user.isViewedAs()) {
                ListItem(
                    modifier = Modifier.clickable(onClick = viewModel::viewedAsAction),
                    leadingContent = { Icon(Icons.Outlined.Person, contentDescription = null) },
                    headlineContent = { Text("View as student") },
                )
            } else {
                ListItem(
                    modifier = Modifier.clickable(onClick = { confirmSignOut = true }),
                    leadingContent = {
                        Icon(Icons.AutoMirrored.Filled.ExitToApp, contentDescription = null, tint = MaterialTheme.colorScheme.error)
                    },
                    headlineContent = {
                        Text("Sign out", color = MaterialTheme.colorScheme.error)
                    },
                )
            }
        }
    }
}
