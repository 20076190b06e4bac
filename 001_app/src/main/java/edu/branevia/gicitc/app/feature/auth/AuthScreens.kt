/*
 * Holds the splash, sign-in, update-required, lock and password-change screens, all laid out
 * through the private CentredForm wrapper. Sign-in and password change read their state from Koin
 * view models. The typed fields live in composable state and reach the view model only as
 * arguments when a button is pressed. The lock screen resolves its prompt strings during
 * composition and hands them, together with onUnlock, to promptBiometrics inside a coroutine. The
 * update screen opens VersionGate's store link through ExternalActions.
 */
package edu.branevia.gicitc.app.feature.auth

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import edu.branevia.gicitc.app.data.api.VersionGate
import edu.branevia.gicitc.app.platform.Biometrics
import edu.branevia.gicitc.app.platform.ExternalActions
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.action_back
import edu.branevia.gicitc.app.resources.action_cancel
import edu.branevia.gicitc.app.resources.action_ok
import edu.branevia.gicitc.app.resources.action_sign_out
import edu.branevia.gicitc.app.resources.biometric_prompt_subtitle
import edu.branevia.gicitc.app.resources.biometric_prompt_title
import edu.branevia.gicitc.app.resources.change_password_confirm
import edu.branevia.gicitc.app.resources.change_password_current
import edu.branevia.gicitc.app.resources.change_password_mandatory
import edu.branevia.gicitc.app.resources.change_password_mismatch
import edu.branevia.gicitc.app.resources.change_password_new
import edu.branevia.gicitc.app.resources.change_password_rules
import edu.branevia.gicitc.app.resources.change_password_save
import edu.branevia.gicitc.app.resources.change_password_title
import edu.branevia.gicitc.app.resources.gic_logo
import edu.branevia.gicitc.app.resources.lock_switch_account
import edu.branevia.gicitc.app.resources.lock_title
import edu.branevia.gicitc.app.resources.lock_unlock
import edu.branevia.gicitc.app.resources.sign_in
import edu.branevia.gicitc.app.resources.sign_in_continue_visitor
import edu.branevia.gicitc.app.resources.sign_in_email
import edu.branevia.gicitc.app.resources.sign_in_forgot
import edu.branevia.gicitc.app.resources.sign_in_missing_fields
import edu.branevia.gicitc.app.resources.sign_in_password
import edu.branevia.gicitc.app.resources.sign_in_reauth
import edu.branevia.gicitc.app.resources.sign_in_reset_sent
import edu.branevia.gicitc.app.resources.sign_in_title
import edu.branevia.gicitc.app.resources.update_required_action
import edu.branevia.gicitc.app.resources.update_required_body
import edu.branevia.gicitc.app.resources.update_required_title
import edu.branevia.gicitc.app.ui.common.errorText
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

/** A narrow centred column, so forms stay readable in a wide window. */
@Composable
private fun CentredForm(content: @Composable () -> Unit) {
    // The vertical scroll lets a form taller than the window scroll instead of being cut off.
    Box(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), contentAlignment = Alignment.Center) {
        // The width is capped at 420 dp before fillMaxWidth, so a narrow phone uses its full width
        // while a wide window keeps the column at 420 dp. Padding is applied inside that cap.
        Column(
            Modifier.widthIn(max = 420.dp).fillMaxWidth().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) { content() }
    }
}

/** Shown while a stored session is restored and no user is cached yet. */
@Composable
fun SplashScreen() {
    CentredForm {
        Image(painterResource(Res.drawable.gic_logo), contentDescription = null, Modifier.size(96.dp))
        CircularProgressIndicator()
    }
}

/**
 * Sign-in form. Email and password are held here in rememberSaveable state and are passed to
 * signIn or requestReset only when pressed. Setting offerReauth adds a line asking the user to
 * sign in again.
 */
@Composable
fun SignInScreen(offerReauth: Boolean, onContinueAsVisitor: () -> Unit) {
    val vm = koinViewModel<SignInViewModel>()
    val state by vm.state.collectAsStateWithLifecycle()
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    CentredForm {
        Image(painterResource(Res.drawable.gic_logo), contentDescription = null, Modifier.size(72.dp))
        Text(stringResource(Res.string.sign_in_title), style = MaterialTheme.typography.headlineSmall)
        if (offerReauth) Text(stringResource(Res.string.sign_in_reauth), color = MaterialTheme.colorScheme.primary)
        OutlinedTextField(
            email, { email = it }, Modifier.fillMaxWidth(), singleLine = true,
            label = { Text(stringResource(Res.string.sign_in_email)) },
        )
        OutlinedTextField(
            password, { password = it }, Modifier.fillMaxWidth(), singleLine = true,
            label = { Text(stringResource(Res.string.sign_in_password)) },
            visualTransformation = PasswordVisualTransformation(),
        )
        // missingFields and error come from the view model after a sign-in attempt; the fields
        // themselves are not marked.
        if (state.missingFields) Text(stringResource(Res.string.sign_in_missing_fields), color = MaterialTheme.colorScheme.error)
        state.error?.let { Text(errorText(it), color = MaterialTheme.colorScheme.error) }
        // The button is disabled while busy, so a second sign-in cannot start until the first one
        // settles.
        Button(onClick = { vm.signIn(email, password) }, enabled = !state.busy, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(Res.string.sign_in))
        }
        if (state.busy) CircularProgressIndicator()
        // A reset needs a non-blank email and sends the address exactly as typed.
        TextButton(onClick = { vm.requestReset(email) }, enabled = email.isNotBlank()) {
            Text(stringResource(Res.string.sign_in_forgot))
        }
        OutlinedButton(onClick = onContinueAsVisitor) { Text(stringResource(Res.string.sign_in_continue_visitor)) }
    }
    // While resetSent is set, a dialog confirms the reset. Dismissing the dialog and pressing OK
    // both use the action from signInDismissAction.
    if (state.resetSent) {
        AlertDialog(
            onDismissRequest = vm.signInDismissAction(),
            confirmButton = { TextButton(onClick = vm.signInDismissAction()) { Text(stringResource(Res.string.action_ok)) } },
            text = { Text(stringResource(Res.string.sign_in_reset_sent)) },
        )
    }
}

/** Blocks the app until the installed version is updated. */
@Composable
fun UpdateRequiredScreen() {
    // The store link is read from VersionGate when the button is pressed.
    val gate = koinInject<VersionGate>()
    val actions = koinInject<ExternalActions>()
    CentredForm {
        Text(stringResource(Res.string.update_required_title), style = MaterialTheme.typography.headlineSmall)
        Text(stringResource(Res.string.update_required_body))
        Button(onClick = { actions.openExternal(gate.storeUrl) }) { Text(stringResource(Res.string.update_required_action)) }
    }
}

/**
 * Lock screen over a kept session. It asks for biometrics as soon as it appears, offers a button
 * to ask again, and offers a way to switch account.
 */
@Composable
fun LockScreen(onUnlock: () -> Unit, onSwitchAccount: () -> Unit) {
    val biometrics = koinInject<Biometrics>()
    val scope = rememberCoroutineScope()
    // These strings are resolved here because stringResource is a composable and cannot be called
    // inside the coroutine that shows the prompt.
    val title = stringResource(Res.string.biometric_prompt_title)
    val subtitle = stringResource(Res.string.biometric_prompt_subtitle)
    val cancel = stringResource(Res.string.action_cancel)
    // Each call launches a new coroutine in the screen's scope. Any prompt still pending is
    // cancelled when the screen leaves composition.
    val unlock: () -> Unit = { scope.launch { promptBiometrics(biometrics, title, subtitle, cancel, onUnlock) } }
    // The prompt comes up at once; the button asks again after a cancelled attempt.
    LaunchedEffect(Unit) { unlock() }
    CentredForm {
        Image(painterResource(Res.drawable.gic_logo), contentDescription = null, Modifier.size(72.dp))
        Text(stringResource(Res.string.lock_title), style = MaterialTheme.typography.headlineSmall)
        Button(onClick = unlock) { Text(stringResource(Res.string.lock_unlock)) }
        TextButton(onClick = onSwitchAccount) { Text(stringResource(Res.string.lock_switch_account)) }
    }
}

/**
 * The password change form. [mandatory] is the forced change after sign-in, which offers sign-out
 * instead of back; the voluntary one calls [onDone] once the change went through.
 */
@Composable
fun ChangePasswordScreen(mandatory: Boolean, onBack: () -> Unit = {}, onDone: () -> Unit = {}) {
    val vm = koinViewModel<ChangePasswordViewModel>()
    val state by vm.state.collectAsStateWithLifecycle()
    // Plain remember, not rememberSaveable, so all three password fields start empty again if the
    // screen is recreated.
    var current by remember { mutableStateOf("") }
    var new by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    // Stays false until the first save press, so an untouched form shows no errors. After that
    // press, the rules and the match are rechecked on every keystroke.
    var checked by remember { mutableStateOf(false) }
    // Runs when done turns true. In mandatory mode the default onDone does nothing.
    LaunchedEffect(state.done) { if (state.done) onDone() }
    // Validity is computed from PasswordRules.isValid; the same MIN and MAX are shown as the
    // field's supporting text.
    val tooShortOrLong = checked && !PasswordRules.isValid(new)
    val mismatch = checked && new != confirm
    CentredForm {
        Text(stringResource(Res.string.change_password_title), style = MaterialTheme.typography.headlineSmall)
        if (mandatory) Text(stringResource(Res.string.change_password_mandatory))
        OutlinedTextField(
            current, { current = it }, Modifier.fillMaxWidth(), singleLine = true,
            label = { Text(stringResource(Res.string.change_password_current)) },
            visualTransformation = PasswordVisualTransformation(),
        )
        OutlinedTextField(
            new, { new = it }, Modifier.fillMaxWidth(), singleLine = true, isError = tooShortOrLong,
            label = { Text(stringResource(Res.string.change_password_new)) },
            supportingText = { Text(stringResource(Res.string.change_password_rules, PasswordRules.MIN, PasswordRules.MAX)) },
            visualTransformation = PasswordVisualTransformation(),
        )
        OutlinedTextField(
            confirm, { confirm = it }, Modifier.fillMaxWidth(), singleLine = true, isError = mismatch,
            label = { Text(stringResource(Res.string.change_password_confirm)) },
            visualTransformation = PasswordVisualTransformation(),
        )
        if (mismatch) Text(stringResource(Res.string.change_password_mismatch), color = MaterialTheme.colorScheme.error)
        state.error?.let { Text(errorText(it), color = MaterialTheme.colorScheme.error) }
        // A press always sets checked. Save is called only with a non-empty current password, a
        // new password that passes PasswordRules, and a matching confirmation; otherwise the press
        // just reveals the errors.
        Button(
            onClick = {
                checked = true
                if (current.isNotEmpty() && PasswordRules.isValid(new) && new == confirm) vm.save(current, new)
            },
            enabled = !state.busy,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(Res.string.change_password_save)) }
        // The forced change offers sign-out through the view model, because back would return to a
        // session that still needs the change.
        if (mandatory) {
            TextButton(onClick = vm.changePasswordSignOutAction()) { Text(stringResource(Res.string.action_sign_out)) }
        } else {
            TextButton(onClick = onBack) { Text(stringResource(Res.string.action_back)) }
        }
    }
}
