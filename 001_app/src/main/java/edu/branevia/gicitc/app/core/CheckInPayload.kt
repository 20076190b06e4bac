package edu.branevia.gicitc.app.core

/**
 * Extracts the raw check-in token from a scanned URL of the form `<base>/a/<token>`.
 *
 * The token is taken from the trailing path segment. Anything that isn't such a URL
 * or doesn't hold a recognizable token comes back null so the caller can ignore the frame.
 */
object CheckInPayload {
    /** Recognizes `/a/<token>` paths under the production host and the environment's base URL. */
    fun parseToken(scanned: String, env: AppEnvironment): String? {
        // The prefix match ignores case, but the token is cut from the original text, so it keeps
        // its case. The production host is tried first.
        val text = scanned.trim()
        val prefixes = listOf(AppEnvironment.PRODUCTION_URL, env.baseUrl).map { "$it/a/" }

        val afterPath = prefixes.firstNotNullOfOrNull { prefix ->
            if (text.startsWith(prefix, ignoreCase = true)) text.substring(prefix.length) else null
        }

        if (afterPath != null) {
            // Drop any query/fragment, then take the last path segment as the token.
            val pathOnly = afterPath.substringBefore('?').substringBefore('#').trimEnd('/')
            // Only the last segment counts: a remainder of `x/abc?z=1#f` yields `abc`, and an
            // empty remainder yields null.
            return tokenFromSegment(pathOnly.substringAfterLast('/'))
        }

        return null
    }

    /** Returns the segment if it is non-empty, at most 512 chars and only letters, digits or `-_.~`; else null. */
    internal fun tokenFromSegment(segment: String): String? =
        segment.takeIf { it.isNotEmpty() && it.length <= 512 && it.all { c -> c.isLetterOrDigit() || c in "-_.~" } }
}
