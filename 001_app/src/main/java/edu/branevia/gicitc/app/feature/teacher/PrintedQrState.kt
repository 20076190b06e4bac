/*
 * Printed-QR screen state; load failures and action failures are kept in separate error fields.
 */
package edu.branevia.gicitc.app.feature.teacher

import edu.branevia.gicitc.app.data.api.PrintedQrInfo
import edu.branevia.gicitc.app.data.api.UiError

data class PrintedQrState(
    val info: PrintedQrInfo? = null,
    val loadError: UiError? = null,
    val busy: Boolean = false,
    val actionError: UiError? = null,
)
