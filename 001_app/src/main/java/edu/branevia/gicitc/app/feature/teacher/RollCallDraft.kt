package edu.branevia.gicitc.app.feature.teacher

import edu.branevia.gicitc.app.data.api.AttendanceStatus
import edu.branevia.gicitc.app.data.api.LiveRecord
import edu.branevia.gicitc.app.data.api.RollCallEntry

/**
 * The teacher's in-progress adjustments to the roster — the pure data behind
 * the Roll Call editor.
 *
 * [changes] is keyed by user id and only holds edits that differ from the
 * server's status. [rebase] takes a fresh server snapshot and keeps only the
 * edits that still *differ* from what the server now says.
 */
data class RollCallDraft(
    val records: List<LiveRecord>,
    val changes: Map<Long, AttendanceStatus> = emptyMap(),
) {
    /** The status to show for [record]: the teacher's edit if there is one, else
     *  what the server says. */
    fun statusOf(record: LiveRecord): AttendanceStatus = changes[record.userId] ?: record.status

    /**
     * True only for ids held in changes. set never stores a status equal to the server's.
     */
    fun isChanged(record: LiveRecord): Boolean = changes.containsKey(record.userId)
    val changedCount: Int get() = changes.size

    /** Record an edit. NONE clears it back to the server's word; an edit that
     *  asks for what the server already has is no edit at all and is not kept.
     *  A user id that isn't on the roster is ignored. */
    fun set(userId: Long, status: AttendanceStatus): RollCallDraft {
        // NONE is cleared before the roster lookup, so it works even for an id not on the roster.
        if (status == AttendanceStatus.NONE) return copy(changes = changes - userId)
        val record = records.firstOrNull { it.userId == userId }
        val saved = record?.status ?: return this
        // If the server says PRESENT, setting ABSENT stores an edit and setting PRESENT again
        // removes it.
        val next = if (status == saved) changes - userId else changes + (userId to status)
        return copy(changes = next)
    }

    /** Flip every student currently showing NONE to PRESENT. One op instead of
     *  N taps. */
    fun markUnmarkedPresent(): RollCallDraft =
        records.filter { statusOf(it) == AttendanceStatus.NONE }
            .fold(this) { draft, r -> draft.set(r.userId, AttendanceStatus.PRESENT) }

    /** The save payload — every edit except NONE, in roster order. */
    fun entries(): List<RollCallEntry> =
        records.mapNotNull { r ->
            changes[r.userId]?.takeIf { it != AttendanceStatus.NONE }?.let { RollCallEntry(r.userId, it) }
        }

    /**
     * Every status gets an entry, zero when no student shows it. Counts use the edited status.
     */
    fun counts(): Map<AttendanceStatus, Int> =
        AttendanceStatus.entries.associateWith { s -> records.count { statusOf(it) == s } }

    /** A new server snapshot arrived. Server wins for everything the teacher
     *  hasn't touched; edits that now say the same thing as the server are
     *  redundant and drop on their own. A student the server no longer carries
     *  loses their edit. */
    fun rebase(newRecords: List<LiveRecord>): RollCallDraft {
        // With a duplicate user id, the last record's status wins.
        val saved = newRecords.associate { it.userId to it.status }
        // An ABSENT edit survives while the server says PRESENT, and drops once the server says
        // ABSENT.
        val kept = changes.filter { (id, status) -> saved.containsKey(id) && saved[id] != status }
        return RollCallDraft(newRecords, kept)
    }
}
