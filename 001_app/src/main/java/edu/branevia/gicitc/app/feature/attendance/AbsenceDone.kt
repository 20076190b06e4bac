package edu.branevia.gicitc.app.feature.attendance

/**
 * Which request action has just completed.
 */
enum class AbsenceDone {
    /**
     * Stored in AbsenceNotice.done, where null means no completed operation.
     */
    WITHDRAWN,
    APPROVED,
    REJECTED,
}
