/*
 * Holds the string constants compared with [Problem.code], which [ApiException.code] exposes,
 * grouped by area; each value equals its constant's name.
 */
package edu.branevia.gicitc.app.data.api

/**
 * Machine-readable [Problem.code] values the app branches on.
 */
object ApiCodes {
    /**
     * Being const val, each value is inlined into calling code at compile time, so a changed value
     * takes effect only where that code is recompiled.
     */
    const val PASSWORD_CHANGE_REQUIRED = "PASSWORD_CHANGE_REQUIRED"

    // Registration codes:
    const val EVENT_FULL_NO_WAITLIST = "EVENT_FULL_NO_WAITLIST"
    const val REGISTRATION_CLOSED = "REGISTRATION_CLOSED"

    // Attendance codes:
    const val REASON_REQUIRED = "REASON_REQUIRED"
    /**
     * Each value must match the code string in the problem body character for character; a value
     * that differs never equals a received code, so the branch built on it is silently skipped.
     */
    const val NO_SESSIONS = "NO_SESSIONS"
    const val TOO_MANY_SESSIONS = "TOO_MANY_SESSIONS"
    const val NOT_ENROLLED = "NOT_ENROLLED"
    const val SESSION_CANCELLED = "SESSION_CANCELLED"
    const val TOO_LATE = "TOO_LATE"
    const val TOO_EARLY = "TOO_EARLY"
    const val ALREADY_REQUESTED = "ALREADY_REQUESTED"
    const val ALREADY_EXCUSED = "ALREADY_EXCUSED"
    const val ALREADY_APPROVED = "ALREADY_APPROVED"
    const val NOT_PENDING = "NOT_PENDING"
    const val HOLIDAY = "HOLIDAY"

    // Team codes:
    const val TEAM_REQUESTS_CLOSED = "TEAM_REQUESTS_CLOSED"
    const val TEAM_REQUEST_PENDING = "TEAM_REQUEST_PENDING"
    const val SAME_TEAM = "SAME_TEAM"
    const val TEAM_REQUEST_ANSWERED = "TEAM_REQUEST_ANSWERED"
    const val TEAM_PROFILE_PENDING = "TEAM_PROFILE_PENDING"
    const val TEAM_EDIT_CLOSED = "TEAM_EDIT_CLOSED"
    const val VIEW_AS_READ_ONLY = "VIEW_AS_READ_ONLY"

    // Exam codes:
    const val EXAM_NOT_OPEN = "EXAM_NOT_OPEN"
    const val EXAM_CLOSED = "EXAM_CLOSED"
    const val EXAM_SUBMITTED = "EXAM_SUBMITTED"
    const val EXAM_TIME_UP = "EXAM_TIME_UP"
    const val EXAM_DEVICE_NOT_REGISTERED = "EXAM_DEVICE_NOT_REGISTERED"
    const val EXAM_OTHER_DEVICE = "EXAM_OTHER_DEVICE"
    const val EXAM_APP_TOO_OLD = "EXAM_APP_TOO_OLD"
}
