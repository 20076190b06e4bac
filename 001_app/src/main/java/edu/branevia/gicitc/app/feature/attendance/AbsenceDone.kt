package edu.branevia.gicitc.app.feature.attendance

/**
 * 申請操作の完了種別。
 */
enum class AbsenceDone {
    /**
     * Stored in AbsenceNotice.done, where null means no completed operation.
     */
    WITHDRAWN,
    APPROVED,
    REJECTED,
}
