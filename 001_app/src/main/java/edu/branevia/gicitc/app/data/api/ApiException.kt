package edu.branevia.gicitc.app.data.api

/**
 * The app's error type: an HTTP [status] with its [problem] body, or a transport failure
 * (status null = network error).
 */
class ApiException(
    val status: Int?,
    val problem: Problem? = null,
    cause: Throwable? = null,
) : Exception(problem?.detail ?: status?.let { "HTTP $it" } ?: "Network error", cause) {
    val code: String? get() = problem?.code
    // True only for transport failures; any HTTP status, including 200 from decode failures, gives
    // false.
    val isNetwork: Boolean get() = status == null
}
