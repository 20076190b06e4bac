package edu.branevia.gicitc.app.feature.more

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.jetbrains.compose.resources.getString
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.viewmodel.koinViewModel
import edu.branevia.gicitc.app.data.api.Role
import edu.branevia.gicitc.app.data.auth.SessionState
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.action_cancel
import edu.branevia.gicitc.app.resources.profile_role_admin
import edu.branevia.gicitc.app.resources.profile_role_editor
import edu.branevia.gicitc.app.resources.profile_role_student
import edu.branevia.gicitc.app.resources.profile_role_teacher
import edu.branevia.gicitc.app.resources.profile_saved
import edu.branevia.gicitc.app.resources.action_sign_out
import edu.branevia.gicitc.app.resources.profile_sign_out_confirm
import edu.branevia.gicitc.app.resources.profile_title
import edu.branevia.gicitc.app.ui.common.AppScaffold
import edu.branevia.gicitc.app.ui.common.LocalAppLanguage

/** Profile & settings screen; signing out asks for confirmation first. */
@Composable
fun ProfileScreen(
    onBack: () -> Unit,
    onChangePassword: () -> Unit,
    onDevice: () -> Unit,
) {
    val viewModel: ProfileViewModel = koinViewModel()
    val session by viewModel.user.collectAsStateWithLifecycle()
    val ui by viewModel.ui.collectAsStateWithLifecycle()
    // Renders nothing unless signed in, so the screen empties itself once signOut changes the
    // session.
    val user = (session as? SessionState.SignedIn)?.user ?: return
    val language = LocalAppLanguage.current
    // Keyed on user.id so drafts survive recreation but reset when a different user's session
    // appears.
    var name by rememberSaveable(user.id) { mutableStateOf(user.displayName.orEmpty()) }
    var nameKm by rememberSaveable(user.id) { mutableStateOf(user.displayNameKm.orEmpty()) }
    // Plain remember, so an open sign-out dialog closes on configuration change.
    var confirmSignOut by remember { mutableStateOf(false) }
    val snackbar = remember { SnackbarHostState() }
    // Shows a snackbar once the profile has been saved.
    LaunchedEffect(ui.saved) {
        // Runs when ui.saved changes, and shows the snackbar only on the change to true.
        if (ui.saved) snackbar.showSnackbar(getString(Res.string.profile_saved))
    }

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
            name,
            { name = it },
            nameKm,
            { nameKm = it },
            ui,
            { confirmSignOut = true },
            pad,
        )
    }

    // Confirming closes the dialog before calling signOut.
    if (confirmSignOut) {
        AlertDialog(
            onDismissRequest = { confirmSignOut = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmSignOut = false
                    viewModel.signOut()
                }) { Text(stringResource(Res.string.action_sign_out)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmSignOut = false }) { Text(stringResource(Res.string.action_cancel)) }
            },
            text = { Text(stringResource(Res.string.profile_sign_out_confirm)) },
        )
    }
}

/**
 * First letters of the first two words, uppercased, e.g. "ada  lovelace byron" gives "AL"; a blank
 * name gives "?".
 */
private fun initials(name: String): String {
    // Splitting on single spaces leaves empty pieces for repeated spaces, which the filter drops.
    val parts = name.split(' ').filter { it.isNotBlank() }
    return parts.take(2).joinToString("") { it.take(1).uppercase() }.ifBlank { "?" }
}

/**
 * The when has no else branch, so any new Role value needs a label here to compile.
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
