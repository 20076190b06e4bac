/*
 * Converts exceptions thrown by API calls into UiError values built from ErrorMessage keys,
 * sometimes with a detail string from the server. map checks its cases in order: plain throwables
 * (offline or unknown), a missing status (offline), the absence, team and exam code tables, a few
 * codes handled one by one, and finally HTTP status ranges. mapAbsence runs map and only retitles
 * a 400 validation result. isNetwork decides the offline case for throwables that are not
 * ApiException.
 */
package edu.branevia.gicitc.app.data.api

import io.ktor.client.plugins.HttpRequestTimeoutException
import java.io.IOException

/** Turns a thrown error into a [UiError]. */
object ErrorMapper {

    /**
     * context only changes the 401 outcome: SIGN_IN gives INVALID_CREDENTIALS, and any other
     * context gives SESSION_EXPIRED.
     */
    fun map(error: Throwable, context: ErrorContext = ErrorContext.GENERAL): UiError {
        if (error !is ApiException) {
            // Non-status throwable: only network failures read as "offline";
            // anything else is a generic unknown.
            return UiError(if (isNetwork(error)) ErrorMessage.OFFLINE else ErrorMessage.UNKNOWN)
        }

        val status = error.status
        // No response at all = could not reach the server.
        if (status == null) return UiError(ErrorMessage.OFFLINE)

        // Prefers the first field error's message and falls back to problem.detail; blank strings
        // count as absent, so detail may be null. Only FORBIDDEN, CONFLICT, VALIDATION,
        // TOO_MANY_REQUESTS and UNKNOWN carry it.
        val detail = error.problem?.errors?.firstOrNull()?.message?.takeIf { it.isNotBlank() }
            ?: error.problem?.detail?.takeIf { it.isNotBlank() }

        // The table lookups run before any status check, so a known code wins whatever the status.
        // For example, a 409 carrying TOO_LATE becomes ABSENCE_TOO_LATE with no detail, not
        // CONFLICT. Absence codes are checked first, then team, then exam.
        error.code?.let { code ->
            absenceCodes[code]?.let { return UiError(it) }
            teamCodes[code]?.let { return UiError(it) }
            examCodes[code]?.let { return UiError(it) }
        }

        return when {
            error.code == ApiCodes.PASSWORD_CHANGE_REQUIRED -> UiError(ErrorMessage.PASSWORD_CHANGE_REQUIRED)
            error.code == ApiCodes.EVENT_FULL_NO_WAITLIST -> UiError(ErrorMessage.EVENT_FULL)
            error.code == ApiCodes.REGISTRATION_CLOSED -> UiError(ErrorMessage.REGISTRATION_CLOSED)
            error.code == ApiCodes.VIEW_AS_READ_ONLY -> UiError(ErrorMessage.VIEW_AS_READ_ONLY)
            // HOLIDAY takes problem.detail directly and skips the field-error message that detail
            // would otherwise prefer.
            error.code == ApiCodes.HOLIDAY -> UiError(ErrorMessage.HOLIDAY, error.problem?.detail?.takeIf { it.isNotBlank() })
            status == 401 && context == ErrorContext.SIGN_IN ->
                UiError(ErrorMessage.INVALID_CREDENTIALS) // bad credentials
            status == 401 -> UiError(ErrorMessage.SESSION_EXPIRED)
            status == 403 -> UiError(ErrorMessage.FORBIDDEN, detail)
            status == 404 -> UiError(ErrorMessage.NOT_FOUND)
            status == 409 -> UiError(ErrorMessage.CONFLICT, detail)
            status == 400 || status == 422 -> UiError(ErrorMessage.VALIDATION, detail)
            status == 429 -> UiError(ErrorMessage.TOO_MANY_REQUESTS, detail)
            // Any 5xx maps to SERVER without detail; statuses not listed, such as 302 or 418, fall
            // through to UNKNOWN with detail.
            status >= 500 -> UiError(ErrorMessage.SERVER)
            else -> UiError(ErrorMessage.UNKNOWN, detail)
        }
    }

    /** Submit-path mapping: keeps code-specific messages (absence/team/exam); a
     *  validation error from a 400 response becomes [ErrorMessage.ABSENCE_CHECK_REQUEST]. */
    fun mapAbsence(error: Throwable): UiError {
        // Runs with the GENERAL context, so a 401 on this path reads as SESSION_EXPIRED.
        val mapped = map(error)
        if (mapped.message != ErrorMessage.VALIDATION) return mapped
        val api = error as? ApiException ?: return mapped
        val status = api.status
        // A 422 keeps VALIDATION with its detail; only a 400 becomes ABSENCE_CHECK_REQUEST, which
        // drops the detail.
        if (status != 400) return mapped // only retitle a 400
        return UiError(ErrorMessage.ABSENCE_CHECK_REQUEST)
    }

    /**
     * These are the code tables map consults; codes not present in them fall through to the when
     * block.
     */
    private val absenceCodes = mapOf(
        ApiCodes.REASON_REQUIRED to ErrorMessage.ABSENCE_REASON_REQUIRED,
        ApiCodes.NO_SESSIONS to ErrorMessage.ABSENCE_NO_SESSIONS,
        ApiCodes.TOO_MANY_SESSIONS to ErrorMessage.ABSENCE_TOO_MANY_SESSIONS,
        ApiCodes.NOT_ENROLLED to ErrorMessage.ABSENCE_NOT_ENROLLED,
        ApiCodes.SESSION_CANCELLED to ErrorMessage.ABSENCE_SESSION_CANCELLED,
        ApiCodes.TOO_LATE to ErrorMessage.ABSENCE_TOO_LATE,
        ApiCodes.TOO_EARLY to ErrorMessage.ABSENCE_TOO_EARLY,
        ApiCodes.ALREADY_REQUESTED to ErrorMessage.ABSENCE_ALREADY_REQUESTED,
        ApiCodes.ALREADY_EXCUSED to ErrorMessage.ABSENCE_ALREADY_EXCUSED,
        ApiCodes.ALREADY_APPROVED to ErrorMessage.ABSENCE_ALREADY_APPROVED,
        ApiCodes.NOT_PENDING to ErrorMessage.ABSENCE_NOT_PENDING,
    )

    private val teamCodes = mapOf(
        ApiCodes.TEAM_REQUESTS_CLOSED to ErrorMessage.TEAM_REQUESTS_CLOSED,
        ApiCodes.TEAM_REQUEST_PENDING to ErrorMessage.TEAM_REQUEST_PENDING,
        ApiCodes.SAME_TEAM to ErrorMessage.TEAM_SAME_TEAM,
        ApiCodes.TEAM_REQUEST_ANSWERED to ErrorMessage.TEAM_REQUEST_ANSWERED,
        ApiCodes.TEAM_PROFILE_PENDING to ErrorMessage.TEAM_PROFILE_PENDING,
        ApiCodes.TEAM_EDIT_CLOSED to ErrorMessage.TEAM_EDIT_CLOSED,
    )

    private val examCodes = mapOf(
        ApiCodes.EXAM_NOT_OPEN to ErrorMessage.EXAM_NOT_OPEN,
        ApiCodes.EXAM_CLOSED to ErrorMessage.EXAM_CLOSED,
        ApiCodes.EXAM_SUBMITTED to ErrorMessage.EXAM_SUBMITTED,
        ApiCodes.EXAM_TIME_UP to ErrorMessage.EXAM_TIME_UP,
        ApiCodes.EXAM_DEVICE_NOT_REGISTERED to ErrorMessage.EXAM_DEVICE_NOT_REGISTERED,
        ApiCodes.EXAM_OTHER_DEVICE to ErrorMessage.EXAM_OTHER_DEVICE,
        ApiCodes.EXAM_APP_TOO_OLD to ErrorMessage.EXAM_APP_TOO_OLD,
    )

    /** Network failure: a network [ApiException], an I/O error or a request timeout. */
    fun isNetwork(error: Throwable): Boolean =
        (error is ApiException && error.isNetwork) ||
            error is IOException ||
            error is HttpRequestTimeoutException
}
