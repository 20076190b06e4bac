/*
 * Renders the profile and settings screens with Compose. Each screen gets its view model through
 * Koin and collects that view model's flows with lifecycle awareness. The profile screen keeps
 * draft names in saveable state keyed by the user id and hands values and callbacks down to a
 * stateless content function. Saving and signing out are both requests to the view model, and
 * sign-out first passes through a confirmation dialog whose flag lives in local state. The
 * settings screen collects its preference, version and error flows, resolves the prompt strings up
 * front, and passes everything to a content function whose rows call view model setters; turning
 * biometrics on launches an authentication coroutine, while turning it off clears the flag
 * directly.
 */
package edu.branevia.gicitc.app.feature.more

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import edu.branevia.gicitc.app.core.AppLanguage
import edu.branevia.gicitc.app.core.DateFormats
import edu.branevia.gicitc.app.core.LanguagePreference
import edu.branevia.gicitc.app.core.Platform
import edu.branevia.gicitc.app.core.ThemePreference
import edu.branevia.gicitc.app.core.localized
import edu.branevia.gicitc.app.data.api.Role
import edu.branevia.gicitc.app.data.api.UiError
import edu.branevia.gicitc.app.data.api.UserDto
import edu.branevia.gicitc.app.data.auth.SessionState
import edu.branevia.gicitc.app.data.auth.isViewedAs
import edu.branevia.gicitc.app.platform.Biometrics
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.action_cancel
import edu.branevia.gicitc.app.resources.action_ok
import edu.branevia.gicitc.app.resources.action_save
import edu.branevia.gicitc.app.resources.action_sign_out
import edu.branevia.gicitc.app.resources.biometric_prompt_subtitle
import edu.branevia.gicitc.app.resources.biometric_prompt_title
import edu.branevia.gicitc.app.resources.language_english
import edu.branevia.gicitc.app.resources.language_khmer
import edu.branevia.gicitc.app.resources.language_system
import edu.branevia.gicitc.app.resources.profile_change_password
import edu.branevia.gicitc.app.resources.profile_device
import edu.branevia.gicitc.app.resources.profile_email
import edu.branevia.gicitc.app.resources.profile_end_view_as
import edu.branevia.gicitc.app.resources.profile_exchange
import edu.branevia.gicitc.app.resources.profile_exchange_until
import edu.branevia.gicitc.app.resources.profile_name
import edu.branevia.gicitc.app.resources.profile_name_km
import edu.branevia.gicitc.app.resources.profile_role_admin
import edu.branevia.gicitc.app.resources.profile_role_editor
import edu.branevia.gicitc.app.resources.profile_role_student
import edu.branevia.gicitc.app.resources.profile_role_teacher
import edu.branevia.gicitc.app.resources.profile_saved
import edu.branevia.gicitc.app.resources.profile_sign_out_confirm
import edu.branevia.gicitc.app.resources.profile_student_card
import edu.branevia.gicitc.app.resources.profile_title
import edu.branevia.gicitc.app.resources.settings_about
import edu.branevia.gicitc.app.resources.settings_biometric
import edu.branevia.gicitc.app.resources.settings_biometric_help
import edu.branevia.gicitc.app.resources.settings_language
import edu.branevia.gicitc.app.resources.settings_mobile_data
import edu.branevia.gicitc.app.resources.settings_mobile_data_help
import edu.branevia.gicitc.app.resources.settings_notification_prefs
import edu.branevia.gicitc.app.resources.settings_rate_app_store
import edu.branevia.gicitc.app.resources.settings_rate_play
import edu.branevia.gicitc.app.resources.settings_subscribe_calendar
import edu.branevia.gicitc.app.resources.settings_theme
import edu.branevia.gicitc.app.resources.settings_title
import edu.branevia.gicitc.app.resources.settings_version
import edu.branevia.gicitc.app.resources.settings_whats_new
import edu.branevia.gicitc.app.resources.theme_dark
import edu.branevia.gicitc.app.resources.theme_light
import edu.branevia.gicitc.app.resources.theme_system
import edu.branevia.gicitc.app.resources.update_available
import edu.branevia.gicitc.app.ui.common.SmallLabel
import edu.branevia.gicitc.app.ui.common.AppScaffold
import edu.branevia.gicitc.app.ui.common.ErrorBanner
import edu.branevia.gicitc.app.ui.common.LocalAppLanguage
import edu.branevia.gicitc.app.ui.common.SectionTitle
import edu.branevia.gicitc.app.ui.common.errorText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.getString
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import androidx.compose.ui.semantics.Role as SemanticsRole

/** Profile & settings screen; signing out asks for confirmation first. */
@Composable
fun ProfileScreen(
    onBack: () -> Unit,
    onChangePassword: () -> Unit,
    onDevice: () -> Unit,
) {
    // The view model is resolved through koinViewModel. Its user flow carries the session state,
    // and its ui flow carries the saving, saved and error flags that drive the button, banner and
    // snackbar below.
    val viewModel: ProfileViewModel = koinViewModel()
    val session by viewModel.user.collectAsStateWithLifecycle()
    val ui by viewModel.ui.collectAsStateWithLifecycle()
    // Any session other than SessionState.SignedIn makes the screen emit nothing at all: no
    // scaffold, no dialog and no snackbar effect. This lasts until the flow delivers a signed-in
    // user.
    val user = (session as? SessionState.SignedIn)?.user ?: return
    val language = LocalAppLanguage.current
    // The key is user.id, so a draft survives recreation through rememberSaveable but restarts
    // from the stored name when a different user is signed in. A null displayName starts the field
    // empty.
    val name = rememberSaveable(user.id) { mutableStateOf(user.displayName.orEmpty()) }
    val nameKm = rememberSaveable(user.id) { mutableStateOf(user.displayNameKm.orEmpty()) }
    // This uses plain remember rather than rememberSaveable, so an open confirmation dialog is not
    // restored after the state is recreated.
    val confirmSignOut = remember { mutableStateOf(false) }
    // The same host is handed to AppScaffold, so the effect below shows its message inside this
    // scaffold.
    val snackbar = remember { SnackbarHostState() }
    // Shows a snackbar once the profile has been saved.
    LaunchedEffect(ui.saved) {
        // The effect restarts only when ui.saved changes value. A second save that leaves saved
        // true throughout therefore shows no new snackbar unless the flag drops to false in
        // between.
        if (ui.saved) snackbar.showSnackbar(getString(Res.string.profile_saved))
    }

    // The names go down as plain strings together with lambdas that apply the length cap.
    // profileContent never holds the MutableState objects itself.
    AppScaffold(
        title = stringResource(Res.string.profile_title),
        onBack = onBack,
        snackbarHostState = snackbar,
    ) { pad ->
        profileContent(
            user,
            onChangePassword,
            onDevice,
            viewModel,
            language,
            name.value,
            { onNameChanged(name, it) },
            nameKm.value,
            { onNameKmChanged(nameKm, it) },
            ui,
            { confirmSignOut.value = true },
            pad,
        )
    }

    // The dialog is drawn outside the scaffold and only while the flag is true. Tapping outside it
    // resets the flag exactly as Cancel does.
    if (confirmSignOut.value) {
        AlertDialog(
            onDismissRequest = { confirmSignOut.value = false },
            confirmButton = { SignOutButton(viewModel, confirmSignOut) },
            dismissButton = { CancelSignOutButton(confirmSignOut) },
            text = { Text(stringResource(Res.string.profile_sign_out_confirm)) },
        )
    }
}

/** The signed-in user's profile: identity header, details, editable names and account actions. */
@Composable
private fun profileContent(
    user: UserDto,
    onChangePassword: () -> Unit,
    onDevice: () -> Unit,
    viewModel: ProfileViewModel,
    language: AppLanguage,
    name: String,
    onName: (String) -> Unit,
    nameKm: String,
    onNameKm: (String) -> Unit,
    ui: ProfileUiState,
    onSignOut: () -> Unit,
    padding: PaddingValues,
) {
    // imePadding comes before verticalScroll, so the name fields can still be scrolled into view
    // while the keyboard is open.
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
            // Falls back to the email when displayName is null. The same value feeds both the
            // avatar initials and the title, so the two always agree.
            val shown = localized(user.displayName ?: user.email, user.displayNameKm, language)
            Box(
                modifier =
                    Modifier
                        .size(64.dp)
                        .background(MaterialTheme.colorScheme.primaryContainer, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // For example, "Sok Dara" gives "SD". An email fallback contains no spaces, so it
                // gives a single letter.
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
                // The role enum is mapped to a localized label by roleLabel, defined later in this
                // file.
                Text(
                    roleLabel(user.role),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // The email is always shown. Unlike the student card and exchange rows, it has no
        // condition.
        ListItem(
            headlineContent = { Text(user.email) },
            overlineContent = { Text(stringResource(Res.string.profile_email)) },
        )
        // The student-card row exists only when studentId is non-null.
        user.studentId?.let { studentId ->
            ListItem(
                headlineContent = { Text(studentId) },
                overlineContent = { Text(stringResource(Res.string.profile_student_card)) },
            )
        }
        if (user.exchange) {
            // Exchange label, then the home institution and end date when known.
            val exchange = listOfNotNull(
                stringResource(Res.string.profile_exchange),
                user.homeInstitution?.takeIf { it.isNotBlank() },
                user.exchangeEndsOn?.let { stringResource(Res.string.profile_exchange_until, DateFormats.date(it, language)) },
            ).joinToString(" · ")
            // listOfNotNull drops a blank home institution and a missing end date. With neither
            // present, the row holds only the exchange label and no stray " · " separators.
            ListItem(
                headlineContent = { Text(exchange) },
                leadingContent = { Icon(Icons.Default.School, contentDescription = null) },
            )
        }
        Column(
            modifier = Modifier.padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each keystroke goes through onName, which keeps only the first 100 characters. A
            // 120-character paste is therefore cut, not rejected.
            OutlinedTextField(
                value = name,
                onValueChange = onName,
                label = { Text(stringResource(Res.string.profile_name)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = nameKm,
                onValueChange = onNameKm,
                label = { Text(stringResource(Res.string.profile_name_km)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // The error banner sits just above the save button and appears only while ui.error is
            // non-null.
            ui.error?.let { ErrorBanner(it, null) }
            // Save sends the current drafts, not the stored names. The button is disabled while
            // ui.saving is true, so it cannot start another save while one is in flight.
            Button(onClick = { viewModel.save(name, nameKm) }, enabled = !ui.saving) {
                Text(stringResource(Res.string.action_save))
            }
        }
        HorizontalDivider()
        // Both account rows only invoke navigation callbacks supplied by the caller of
        // ProfileScreen.
        ListItem(
            modifier = Modifier.clickable(onClick = onChangePassword),
            leadingContent = { Icon(Icons.Default.Lock, contentDescription = null) },
            headlineContent = { Text(stringResource(Res.string.profile_change_password)) },
        )
        ListItem(
            modifier = Modifier.clickable(onClick = onDevice),
            leadingContent = { Icon(Icons.Default.QrCode2, contentDescription = null) },
            headlineContent = { Text(stringResource(Res.string.profile_device)) },
        )
        // A viewed-as session gets the "End view-as" action in place of sign-out, so
        // sign-out is never offered in that mode.
        if (user.isViewedAs) {
            ListItem(
                modifier = Modifier.clickable(onClick = ProfileEndViewAsAction(viewModel)),
                leadingContent = { Icon(Icons.Outlined.Person, contentDescription = null) },
                headlineContent = { Text(stringResource(Res.string.profile_end_view_as)) },
            )
        } else {
            // This row only opens the confirmation dialog through onSignOut. The actual sign-out
            // call happens in SignOutButton.
            ListItem(
                modifier = Modifier.clickable(onClick = onSignOut),
                leadingContent = {
                    Icon(Icons.AutoMirrored.Filled.ExitToApp, contentDescription = null, tint = MaterialTheme.colorScheme.error)
                },
                headlineContent = {
                    Text(stringResource(Res.string.action_sign_out), color = MaterialTheme.colorScheme.error)
                },
            )
        }
    }
}

/**
 * Confirm button of the sign-out dialog. It clears the flag first and then calls signOut, so the
 * dialog is closed whatever signOut does to the session.
 */
@Composable
private fun SignOutButton(viewModel: ProfileViewModel, confirmSignOut: MutableState<Boolean>) {
    // The handler is remembered per view model. Capturing confirmSignOut is fine because
    // ProfileScreen remembers that MutableState once and passes the same instance on every
    // recomposition.
    TextButton(
        onClick = remember(viewModel) {
            {
                confirmSignOut.value = false
                viewModel.signOut()
            }
        }
    ) { SmallLabel(stringResource(Res.string.action_sign_out)) }
}

/**
 * Cancel only closes the dialog; nothing is sent to the view model.
 */
@Composable
private fun CancelSignOutButton(confirmSignOut: MutableState<Boolean>) {
    // No remember key is needed because confirmSignOut is the same remembered object for the whole
    // life of ProfileScreen.
    TextButton(
        onClick = remember { { confirmSignOut.value = false } }
    ) { SmallLabel(stringResource(Res.string.action_cancel)) }
}

// Name inputs are capped at 100 characters.
private fun onNameChanged(nameState: MutableState<String>, value: String) {
    // take counts Char units, and input that is already 100 characters or shorter passes through
    // unchanged.
    nameState.value = value.take(100)
}

private fun onNameKmChanged(nameKmState: MutableState<String>, value: String) {
    // The same 100-character rule applies to the Khmer name field.
    nameKmState.value = value.take(100)
}

/**
 * Builds the avatar text from up to two space-separated words of the shown name.
 */
private fun initials(name: String): String {
    // Splitting on single spaces leaves empty pieces for repeated or edge spaces, and the filter
    // removes them. For example, "  Ana   Lee " becomes ["Ana", "Lee"].
    val parts = name.split(' ').filter { it.isNotBlank() }
    // Only the first two parts count, so "Ana Maria Lee" gives "AM". Because blank parts were
    // filtered out, initialLetter never sees an empty string, and an empty or all-space name
    // yields "?".
    return parts.take(2).joinToString("") { it.initialLetter() }.ifBlank { "?" }
}

// Upper-cased first character of a name part; expects a non-empty string.
private fun String.initialLetter(): String = first().toString().uppercase()

/**
 * The when has no else branch, so adding a Role value stops compilation until it gets a label
 * here.
 */
@Composable
fun roleLabel(role: Role): String = stringResource(
    when (role) {
        Role.STUDENT -> Res.string.profile_role_student
        Role.TEACHER -> Res.string.profile_role_teacher
        Role.EDITOR -> Res.string.profile_role_editor
        Role.ADMIN -> Res.string.profile_role_admin
    },
)

// ---------- Settings ----------

/**
 * App preferences: language, theme, biometric sign-in and mobile data, with links to
 * notification preferences and release notes.
 */
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onNotificationPrefs: () -> Unit,
    onReleaseNotes: () -> Unit,
) {
    // Settings state comes from this view model's flows. signedIn, updateAvailable, canRate,
    // appVersion and platform are read as plain properties during composition.
    val viewModel: SettingsViewModel = koinViewModel()
    val language by viewModel.language.collectAsStateWithLifecycle()
    val theme by viewModel.theme.collectAsStateWithLifecycle()
    val biometric by viewModel.biometric.collectAsStateWithLifecycle()
    val mobileData by viewModel.mobileData.collectAsStateWithLifecycle()
    // Also recomposes the screen when the gate learns of a newer version, so the update row
    // (read from the plain updateAvailable getter) appears.
    val latestVersion by viewModel.latestVersion.collectAsStateWithLifecycle()
    // A non-null error opens the dialog below, and dismissing clears it through dismissError.
    val error by viewModel.error.collectAsStateWithLifecycle()

    // Biometrics is injected here directly, not reached through the view model. Its isAvailable is
    // checked each time settingsContent composes.
    val biometrics: Biometrics = koinInject()
    val scope = rememberCoroutineScope()
    // The prompt and cancel texts are resolved here in composable context. The prompt itself runs
    // later inside a coroutine, where stringResource cannot be called.
    val promptTitle = stringResource(Res.string.biometric_prompt_title)
    val promptSubtitle = stringResource(Res.string.biometric_prompt_subtitle)
    val cancel = stringResource(Res.string.action_cancel)

    // All collected values are passed down as plain parameters, so settingsContent collects no
    // flows itself.
    AppScaffold(title = stringResource(Res.string.settings_title), onBack = onBack) { padding ->
        settingsContent(
            viewModel, biometrics, scope, promptTitle, promptSubtitle, cancel,
            onNotificationPrefs, onReleaseNotes, language, theme, biometric, mobileData, latestVersion, padding,
        )
    }

    // Shows the view model's error until it is dismissed.
    error?.let { shownError ->
        val dismiss = remember(viewModel) { viewModel::dismissError }
        // Both tapping outside and the OK button dismiss the error. The text turns the UiError
        // into a message through errorText.
        AlertDialog(
            onDismissRequest = dismiss,
            confirmButton = { errorDialogConfirm(viewModel = viewModel) },
            text = { errorDialogText(error = shownError) },
        )
    }
}

// Scrollable settings list: language, theme, biometric lock, mobile data,
// notifications, calendar, about, update and rating rows.
@Composable
private fun settingsContent(
    viewModel: SettingsViewModel,
    biometrics: Biometrics,
    scope: CoroutineScope,
    promptTitle: String,
    promptSubtitle: String,
    cancel: String,
    onNotificationPrefs: () -> Unit,
    onReleaseNotes: () -> Unit,
    language: LanguagePreference,
    theme: ThemePreference,
    biometric: Boolean,
    mobileData: Boolean,
    latestVersion: String?,
    padding: PaddingValues,
) {
    // There is no imePadding here, unlike the profile column, because this list has no text
    // fields.
    Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())) {
        SectionTitle(stringResource(Res.string.settings_language))
        // Each row is selected when the collected preference equals its option. A tap asks the
        // view model to change the preference, and the radio moves only once the language flow
        // emits the new value.
        ChoiceRow(Res.string.language_system, language == LanguagePreference.SYSTEM) {
            viewModel.setLanguage(LanguagePreference.SYSTEM)
        }
        ChoiceRow(Res.string.language_english, language == LanguagePreference.EN) {
            viewModel.setLanguage(LanguagePreference.EN)
        }
        ChoiceRow(Res.string.language_khmer, language == LanguagePreference.KM) {
            viewModel.setLanguage(LanguagePreference.KM)
        }
        // Theme follows the same pattern: the selection reflects the theme flow, and taps go to
        // setTheme.
        SectionTitle(stringResource(Res.string.settings_theme))
        ChoiceRow(Res.string.theme_system, theme == ThemePreference.SYSTEM) {
            viewModel.setTheme(ThemePreference.SYSTEM)
        }
        ChoiceRow(Res.string.theme_light, theme == ThemePreference.LIGHT) {
            viewModel.setTheme(ThemePreference.LIGHT)
        }
        ChoiceRow(Res.string.theme_dark, theme == ThemePreference.DARK) {
            viewModel.setTheme(ThemePreference.DARK)
        }
        HorizontalDivider(Modifier.padding(top = 8.dp))
        // The lock row appears only for a signed-in user on a device where biometrics are
        // available (never on desktop, which binds NoBiometrics). Otherwise the stored setting is
        // neither shown nor changed here.
        if (viewModel.signedIn && biometrics.isAvailable()) {
            // The switch shows only the collected biometric flag. A tap to enable it does not flip
            // the switch by itself; it shows on only after the view model's flag changes.
            SwitchRow(
                title = stringResource(Res.string.settings_biometric),
                subtitle = stringResource(Res.string.settings_biometric_help),
                checked = biometric,
                onChange = { enabled ->
                    onBiometricToggled(scope, viewModel, biometrics, promptTitle, promptSubtitle, cancel, enabled)
                },
            )
        }
        // Unlike the biometric, notification and calendar rows, the mobile-data row has no
        // condition and is shown in every session.
        SwitchRow(
            title = stringResource(Res.string.settings_mobile_data),
            subtitle = stringResource(Res.string.settings_mobile_data_help),
            checked = mobileData,
            onChange = SettingsSetMobileDataAction(viewModel),
        )
        // The notification and calendar rows appear only for a signed-in user; the calendar feed
        // is personal.
        if (viewModel.signedIn) {
            ListItem(
                headlineContent = { Text(stringResource(Res.string.settings_notification_prefs)) },
                leadingContent = { Icon(Icons.Filled.Notifications, null) },
                modifier = Modifier.clickable(onClick = onNotificationPrefs),
            )
            ListItem(
                headlineContent = { Text(stringResource(Res.string.settings_subscribe_calendar)) },
                leadingContent = { Icon(Icons.Filled.CalendarMonth, null) },
                modifier = Modifier.clickable(onClick = SettingsSubscribeCalendarAction(viewModel)),
            )
        }
        HorizontalDivider()
        SectionTitle(stringResource(Res.string.settings_about))
        // The headline shows viewModel.appVersion, and tapping the row opens the release notes
        // through the caller's callback.
        ListItem(
            headlineContent = { SettingsVersionText(viewModel) },
            supportingContent = { Text(stringResource(Res.string.settings_whats_new)) },
            leadingContent = { Icon(Icons.Filled.ChevronRight, null) },
            modifier = Modifier.clickable(onClick = onReleaseNotes),
        )
        if (viewModel.updateAvailable) {
            // When latestVersion is null, supportingContent is null, so the row shows only its
            // headline and no version line.
            ListItem(
                headlineContent = { Text(stringResource(Res.string.update_available)) },
                supportingContent = latestVersion?.let { { Text(stringResource(Res.string.settings_version, it)) } },
                leadingContent = { Icon(Icons.Filled.Refresh, null) },
                modifier = Modifier.clickable(onClick = SettingsOpenStoreAction(viewModel)),
            )
        }
        // The rate row is shown only while canRate is true.
        if (viewModel.canRate) {
            // RateAppText picks the store label from viewModel.platform.
            ListItem(
                headlineContent = { RateAppText(viewModel) },
                leadingContent = { Icon(Icons.Filled.FavoriteBorder, null) },
                modifier = Modifier.clickable(onClick = SettingsRateAppAction(viewModel)),
            )
        }
    }
}

/** A row with a radio button, used for the single-select language/theme choices. */
@Composable
private fun ChoiceRow(label: StringResource, selected: Boolean, onClick: () -> Unit) {
    // selectable makes the whole row a single click target, announced as a radio button, while the
    // RadioButton gets onClick = null. That avoids a second, separate target for the radio itself.
    Row(
        Modifier
            .fillMaxWidth()
            .selectable(selected = selected, role = SemanticsRole.RadioButton, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = null)
        Text(stringResource(label), Modifier.padding(start = 16.dp))
    }
}

// A list row with a trailing switch; tapping anywhere on the row toggles it.
@Composable
private fun SwitchRow(title: String, subtitle: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // Tapping the row sends the inverse of the current value: with checked false, a tap calls
    // onChange(true). The row and the Switch share onChange, so both paths reach the same handler.
    // The remember is keyed on checked and onChange, so a new lambda passed on every recomposition
    // recomputes it each time.
    val onClick = remember(checked, onChange) { { onChange(!checked) } }
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = { Text(subtitle) },
        trailingContent = {
            Switch(checked = checked, onCheckedChange = onChange)
        },
        modifier = Modifier.clickable(onClick = onClick),
    )
}

/**
 * Handles a change of the biometric switch. Enabling requires a successful prompt first, while
 * disabling writes the flag at once.
 */
private fun onBiometricToggled(
    scope: CoroutineScope,
    viewModel: SettingsViewModel,
    biometrics: Biometrics,
    promptTitle: String,
    promptSubtitle: String,
    cancel: String,
    enable: Boolean
) {
    // Enabling does not set the flag here; authenticateBiometric runs in a coroutine on scope, so
    // this returns before the prompt ends.
    if (enable) scope.launch {
        // The coroutine runs on the scope from rememberCoroutineScope, so leaving the screen
        // cancels the coroutine waiting on the prompt.
        authenticateBiometric(
            biometrics = biometrics,
            viewModel = viewModel,
            promptTitle = promptTitle,
            promptSubtitle = promptSubtitle,
            cancel = cancel
        )
    } else {
        // Disabling needs no biometric re-auth — just clear the flag.
        viewModel.setBiometric(false)
    }
}

/**
 * Formats the settings_version string with the app version read from the view model.
 */
@Composable
private fun SettingsVersionText(viewModel: SettingsViewModel) {
    Text(
        stringResource(Res.string.settings_version, viewModel.appVersion)
    )
}

@Composable
private fun RateAppText(viewModel: SettingsViewModel) {
    // Platform.IOS gets the App Store label, and every other platform value gets the Play label.
    Text(
        stringResource(
            if (viewModel.platform == Platform.IOS) Res.string.settings_rate_app_store
            else Res.string.settings_rate_play
        )
    )
}

/**
 * OK button of the settings error dialog.
 */
@Composable
private fun errorDialogConfirm(viewModel: SettingsViewModel) {
    // The click handler is remembered per view model; it only dismisses the error.
    TextButton(onClick = remember(viewModel) { SettingsDismissErrorAction(viewModel) }) {
        Text(stringResource(Res.string.action_ok))
    }
}

/**
 * Turns the UiError into display text through errorText.
 */
@Composable
private fun errorDialogText(error: UiError) {
    Text(errorText(error))
}
