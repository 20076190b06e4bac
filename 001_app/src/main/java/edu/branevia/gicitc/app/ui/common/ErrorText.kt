package edu.branevia.gicitc.app.ui.common

import androidx.compose.runtime.Composable
import edu.branevia.gicitc.app.data.api.UiError
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.action_failed
import edu.branevia.gicitc.app.resources.allStringResources
import org.jetbrains.compose.resources.stringResource

/**
 * The text shown for [error]: the server's own detail when it sent one, else the app's message
 * for the kind of error (string key `error_<message>`, one per ErrorMessage).
 */
@Composable
fun errorText(error: UiError): String =
    error.detail ?: stringResource(Res.allStringResources.getValue("error_${error.message.name.lowercase()}"))

/** [errorText] phrased for an action that failed (a send, a save), as against a page that did not load. */
@Composable
fun actionErrorText(error: UiError): String = stringResource(Res.string.action_failed, errorText(error))
