package edu.branevia.gicitc.app.feature.more

import edu.branevia.gicitc.app.data.api.FeedbackKind
import edu.branevia.gicitc.app.data.api.UiError

data class FeedbackState(
    val kind: FeedbackKind = FeedbackKind.BUG,
    val message: String = "",
    val sending: Boolean = false,
    val sent: Boolean = false,
    val error: UiError? = null,
) {
    val canSend: Boolean get() = message.isNotBlank() && !sending
}
