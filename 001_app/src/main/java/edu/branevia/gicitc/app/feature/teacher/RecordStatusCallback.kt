/*
 * Binds one record's userId to a two-argument status handler, giving a callback that takes only
 * the chosen status.
 */
package edu.branevia.gicitc.app.feature.teacher

import edu.branevia.gicitc.app.data.api.AttendanceStatus
import edu.branevia.gicitc.app.data.api.LiveRecord

internal class RecordStatusCallback(
    private val onStatus: (Long, AttendanceStatus) -> Unit,
    private val record: LiveRecord,
) : (AttendanceStatus) -> Unit {
    override fun invoke(status: AttendanceStatus) {
        onStatus(record.userId, status)
    }
}
