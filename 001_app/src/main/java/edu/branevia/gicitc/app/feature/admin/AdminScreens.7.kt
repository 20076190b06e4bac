package edu.branevia.gicitc.app.feature.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import edu.branevia.gicitc.app.data.api.FeedbackItem
import edu.branevia.gicitc.app.data.api.FeedbackStatus
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.admin_feedback_done
import edu.branevia.gicitc.app.resources.admin_feedback_reopen
import edu.branevia.gicitc.app.resources.admin_view_as_confirm
import edu.branevia.gicitc.app.resources.admin_view_as_start
import edu.branevia.gicitc.app.resources.action_cancel
import org.jetbrains.compose.resources.stringResource

/**
 * The confirm state holds the item awaiting confirmation, and null means no dialog is shown, so
 * clearing it is what dismisses the dialog.
 */
@Composable
private fun ViewAsButton(
    viewModel: AdminFeedbackViewModel,
    item: FeedbackItem,
    confirm: MutableState<FeedbackItem?>,
) {
    // Closes the confirmation dialog, then starts viewing as the sender.
    TextButton(
        onClick = {
            confirm.value = null
            viewModel.viewAsSender(item)
        },
    ) { Text(stringResource(Res.string.admin_view_as_start)) }
}

@Composable
private fun CancelButton(confirm: MutableState<FeedbackItem?>) {
    // Cancel only closes the confirmation dialog.
    TextButton(onClick = { confirm.value = null }) {
        Text(stringResource(Res.string.action_cancel))
    }
}

@Composable
private fun ConfirmText(item: FeedbackItem) {
    // Show the name when the row contains one, otherwise fall back to the email.
    val displayName = item.userName.ifBlank { item.userEmail }
    // A name made only of whitespace also counts as blank, so the email is shown instead.
    Text(stringResource(Res.string.admin_view_as_confirm, displayName))
}

/** Status-dependent action text of a feedback card. */

@Composable
private fun RowScope.StatusButtonText(
    item: FeedbackItem,
) {
    // Only a NEW item offers the done action; every other status offers reopen, not just a
    // finished one.
    Text(
        stringResource(
            if (item.status == FeedbackStatus.NEW) {
                Res.string.admin_feedback_done
            } else {
                Res.string.admin_feedback_reopen
            },
        ),
    )
}
