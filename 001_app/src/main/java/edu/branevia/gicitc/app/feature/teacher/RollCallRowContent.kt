/*
 * Renders one roll-call row from a list index. It looks up the record, asks the draft for its
 * current status and changed flag, and draws a StudentRollRow followed by a divider.
 */
package edu.branevia.gicitc.app.feature.teacher

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import edu.branevia.gicitc.app.data.api.AttendanceStatus
import edu.branevia.gicitc.app.data.api.LiveRecord

internal class RollCallRowContent(
    private val items: List<LiveRecord>,
    private val draft: RollCallDraft,
    private val editable: Boolean,
    private val wide: Boolean,
    private val onStatus: (Long, AttendanceStatus) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so the caller must pass indexes taken from this same
        // list.
        val record = items[index]
        val status = draft.statusOf(record)
        val changed = draft.isChanged(record)
        // Per-row callback, remembered on (onStatus, record).
        val onRowStatus = remember(onStatus, record) {
            RecordStatusCallback(onStatus, record)
        }
        StudentRollRow(
            record = record,
            status = status,
            changed = changed,
            editable = editable,
            wide = wide,
            onStatus = onRowStatus,
        )
        // Drawn after every row, including the last, and inset 16dp on each side.
        HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp))
    }
}
