/*
 * Shows text in a snackbar with long duration, suspending until that snackbar is dismissed.
 */
package edu.branevia.gicitc.app.feature.exams

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

internal suspend fun showSnackbarText(snackbar: SnackbarHostState, text: String) {
    snackbar.showSnackbar(text, duration = SnackbarDuration.Long)
}
