/*
 * Starts a check-in in one of two ways: by reading a QR code through the camera view or by typing
 * a short code. Scanned text is parsed into a token against the app environment. A token different
 * from the last one handled is stored in saveable state and passed to onRegisterToken. The typed
 * code goes to onRegisterCode when the button is pressed. Both the last token and the typed code
 * survive configuration changes through rememberSaveable.
 */
package edu.branevia.gicitc.app.feature.attendance

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import edu.branevia.gicitc.app.core.AppEnvironment
import edu.branevia.gicitc.app.core.CheckInPayload
import edu.branevia.gicitc.app.platform.QrScannerView
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.checkin_code_label
import edu.branevia.gicitc.app.resources.checkin_submit
import edu.branevia.gicitc.app.resources.scanner_hint
import edu.branevia.gicitc.app.resources.scanner_title
import edu.branevia.gicitc.app.ui.common.AppScaffold
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject

/**
 * Camera scanner with a typed-code field beside it. The code field is first-class because a
 * desktop often has no camera, so the preview may stay black.
 */
@Composable
fun ScannerScreen(
    onBack: () -> Unit,
    onRegisterToken: (String) -> Unit,
    onRegisterCode: (String) -> Unit,
) {
    // The environment is needed by CheckInPayload.parseToken to decide which scanned texts count
    // as check-in links.
    val env = koinInject<AppEnvironment>()
    // The scanner reports every frame that holds a code; the token last handed on is remembered so
    // one QR opens one check-in, also after coming back to this screen with the same QR in view.
    var handled by rememberSaveable { mutableStateOf<String?>(null) }
    var code by rememberSaveable { mutableStateOf("") }

    AppScaffold(title = stringResource(Res.string.scanner_title), onBack = onBack) { pad ->
        Column(
            modifier = Modifier.fillMaxSize().padding(pad).padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            QrScannerView(
                onScanned = { text ->
                    // Anything that isn't `<base>/a/<token>` is ignored.
                    val token = CheckInPayload.parseToken(text, env)
                    if (token != null && token != handled) {
                        // The token is stored before the callback runs, so frames that arrive
                        // while the callback navigates away are already filtered out. Only the
                        // last token is kept: scanning A, then B, then A again opens three
                        // check-ins.
                        handled = token
                        onRegisterToken(token)
                    }
                },
                modifier = Modifier.fillMaxWidth().weight(1f).background(Color.Black),
            )
            Text(stringResource(Res.string.scanner_hint))
            OutlinedTextField(
                value = code,
                // Codes are short and alphanumeric; anything else typed is dropped.
                onValueChange = { code = it.filter(Char::isLetterOrDigit).take(12) },
                label = { Text(stringResource(Res.string.checkin_code_label)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // The button checks only that the code is not empty; no length or format check happens
            // here.
            Button(
                onClick = { onRegisterCode(code) },
                enabled = code.isNotEmpty(),
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(Res.string.checkin_submit)) }
        }
    }
}
