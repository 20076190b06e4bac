package edu.branevia.gicitc.app.data.api

/**
 * Stable message keys for user-facing errors.
 */
enum class ErrorMessage {
    /**
     * Covers both network throwables and an ApiException without a status.
     */
    OFFLINE,
    INVALID_CREDENTIALS,
    SESSION_EXPIRED,
    PASSWORD_CHANGE_REQUIRED,
    FORBIDDEN,
    NOT_FOUND,
    EVENT_FULL,
    REGISTRATION_CLOSED,
    // Absence-submit specific:
    ABSENCE_REASON_REQUIRED,
    ABSENCE_NO_SESSIONS,
    ABSENCE_TOO_MANY_SESSIONS,
    ABSENCE_NOT_ENROLLED,
    ABSENCE_SESSION_CANCELLED,
    ABSENCE_TOO_LATE,
    ABSENCE_TOO_EARLY,
    ABSENCE_ALREADY_REQUESTED,
    ABSENCE_ALREADY_EXCUSED,
    ABSENCE_ALREADY_APPROVED,
    ABSENCE_NOT_PENDING,
    // A plain 400 validation error on the absence-submit path:
    ABSENCE_CHECK_REQUEST,
    HOLIDAY,
    // Team-request/join/edit codes:
    TEAM_REQUESTS_CLOSED,
    TEAM_REQUEST_PENDING,
    TEAM_SAME_TEAM,
    TEAM_REQUEST_ANSWERED,
    TEAM_PROFILE_PENDING,
    TEAM_EDIT_CLOSED,
    // Read-only view mode; followed by exam-code messages (EXAM_*):
    VIEW_AS_READ_ONLY,
    EXAM_NOT_OPEN,
    EXAM_CLOSED,
    EXAM_SUBMITTED,
    EXAM_TIME_UP,
    EXAM_DEVICE_NOT_REGISTERED,
    EXAM_OTHER_DEVICE,
    EXAM_APP_TOO_OLD,
    /**
     * Status-based keys, reached only when the error code matched nothing.
     */
    CONFLICT,
    VALIDATION,
    TOO_MANY_REQUESTS,
    SERVER,
    /**
     * Fallback for non-network throwables and unmapped statuses. Only the status case carries
     * detail.
     */
    UNKNOWN,
}
