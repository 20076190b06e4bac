package edu.branevia.gicitc.app.core

/**
 * Translates the site's URLs into in-app routes.
 *
 * Links that are not on the site come back as [DeepLink.Web]
 * carrying the original string; site paths with no in-app route
 * come back as [DeepLink.Web] with the environment's absolute URL.
 */
object Links {
    /**
     * Notification category that sends bare `me/attendance` links
     * to the absence requests instead of the attendance overview.
     */
    const val CATEGORY_ABSENCE_REQUEST = "attendance.absence-request"

    fun parse(link: String, env: AppEnvironment, category: String? = null): DeepLink {
        val path = sitePath(link, env) ?: return DeepLink.Web(link)
        // Query and fragment are stripped only for matching, so "/news/5?ref=x" opens announcement
        // 5, while the web fallback below keeps the full path.
        val clean = path.substringBefore('?').substringBefore('#')
        val segments = clean.split('/').filter { it.isNotEmpty() }
        val first = segments.getOrNull(0)
        val second = segments.getOrNull(1)
        val third = segments.getOrNull(2)
        val fourth = segments.getOrNull(3)
        val routed: DeepLink? = when (first) {
            "news", "announcements" -> second?.toLongOrNull()?.let(DeepLink::Announcement)
                ?: DeepLink.Inbox(notifications = false)
            "events" -> second?.toLongOrNull()?.let(DeepLink::Event)
            "resources" -> if (second == null) DeepLink.Resources else null
            "a" -> second?.let(CheckInPayload::tokenFromSegment)?.let(DeepLink::CheckIn)
            "courses" -> when {
                second == null -> null
                third == null -> DeepLink.Course(second)
                // A third segment containing '.' falls back to the web URL.
                !third.contains('.') -> DeepLink.Course(second, third)
                else -> null
            }
            "me" -> when (second) {
                "attendance" -> third?.toLongOrNull()?.let(DeepLink::CourseAttendance)
                    ?: if (category == CATEGORY_ABSENCE_REQUEST) {
                        DeepLink.MyAbsenceRequests
                    } else {
                        DeepLink.MyAttendance
                    }
                "results" -> DeepLink.MyResults
                "notifications" -> DeepLink.Inbox(notifications = true)
                "timetable" -> DeepLink.GroupTimetable
                "courses" -> when (third) {
                    "teams" -> fourth?.toLongOrNull()?.let(DeepLink::MyTeamSet)
                    "exams" -> DeepLink.MyExams
                    else -> null
                }
                else -> null
            }
            "teach" -> when (second) {
                // Absence requests have their own screen; every other
                // attendance page opens the teacher's session dashboard.
                "attendance" -> when (third) {
                    "absence-requests" -> DeepLink.AbsenceDecisions
                    else -> DeepLink.TeacherSessions
                }
                "courses" -> when (third) {
                    "offerings" -> when {
                        // Team routes need the form
                        // offerings/{id}/teams[/{setId}[/teams/{teamId}]]; anything else opens on
                        // the web.
                        segments.getOrNull(4) != "teams" -> null
                        // A concrete team page under a team set.
                        segments.getOrNull(6) == "teams" ->
                            segments.getOrNull(7)?.toLongOrNull()?.let(DeepLink::TeamPage)
                        else -> fourth?.toLongOrNull()?.let {
                            // The set id is optional and becomes null when absent or not numeric.
                            DeepLink.TeamBoard(it, segments.getOrNull(5)?.toLongOrNull())
                        }
                    }
                    else -> null
                }
                else -> null
            }
            // Team ids may carry a slug after their leading digits.
            "teams" -> leadingId(second)?.let { id ->
                if (third == "projects") {
                    // A project id with no leading digits gives null, so the link opens on the web
                    // rather than the team page.
                    leadingId(fourth)?.let { DeepLink.TeamProject(id, it) }
                } else {
                    DeepLink.TeamPage(id)
                }
            }
            "quizzes" -> if (second == "live") {
                third?.toLongOrNull()?.let(DeepLink::LiveQuiz)
            } else {
                null
            }
            "admin" -> if (second == "feedback") DeepLink.AdminFeedback else null
            else -> null
        }
        // Site paths with no in-app route open as absolute web URLs.
        return routed ?: DeepLink.Web(env.absoluteUrl(path))
    }

    /** The leading integer a slugged prefix carries, e.g. "598fde13iv8" -> 598 */
    private fun leadingId(segment: String?): Long? = segment
        ?.takeWhile(Char::isDigit)
        ?.takeIf(String::isNotEmpty)
        ?.toLongOrNull()

    /** Path form ("/news/...") for the configured site or the canonical apex, else null. */
    private fun sitePath(link: String, env: AppEnvironment): String? {
        val trimmed = link.trim()
        // A value already starting with "/" is treated as a site path without checking any host.
        if (trimmed.startsWith("/")) return trimmed
        for (base in listOf(env.baseUrl, "https://campus.example")) {
            if (trimmed.equals(base, ignoreCase = true)) return "/"
            // The trailing slash is required so a host that merely begins with the base, such as
            // base + "x", is not taken for the site.
            if (trimmed.startsWith("$base/", ignoreCase = true)) {
                // The kept path starts with "/", e.g. "$base/news/5" gives "/news/5".
                return trimmed.substring(base.length)
            }
        }
        return null
    }
}
