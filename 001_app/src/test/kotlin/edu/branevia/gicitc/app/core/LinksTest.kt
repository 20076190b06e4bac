/*
 * Feeds paths and full links to Links.parse against an environment whose base URL is the portal
 * host, with an optional notification category.
 */
package edu.branevia.gicitc.app.core

import kotlin.test.Test
import kotlin.test.assertEquals

/** How a site link becomes the screen the main screen opens (Links.parse). */
class LinksTest {
    private val env = AppEnvironment(baseUrl = "https://portal.test", appVersion = "1.0.0", platform = Platform.WINDOWS, storeUrl = "")

    private fun parse(link: String, category: String? = null) = Links.parse(link, env, category)

    @Test
    fun `site links open their screens, with or without the host`() {
        assertEquals(DeepLink.Event(5), parse("https://portal.test/events/5"))
        // The query and fragment are ignored when matching.
        assertEquals(DeepLink.Announcement(7), parse("/news/7?ref=mail#top"))
        assertEquals(DeepLink.Inbox(notifications = false), parse("/announcements"))
        assertEquals(DeepLink.Inbox(notifications = true), parse("/me/notifications"))
        // A course link is matched even on a host other than the base URL's, unlike the event link
        // on another host below, which falls to the web.
        assertEquals(DeepLink.Course("networks", "lab-2"), parse("https://campus.example/courses/networks/lab-2"))
    }

    @Test
    fun `a bare attendance link follows the notification's category`() {
        assertEquals(DeepLink.MyAttendance, parse("/me/attendance"))
        // The category only changes the bare path; with a course id the link stays course
        // attendance.
        assertEquals(DeepLink.MyAbsenceRequests, parse("/me/attendance", Links.CATEGORY_ABSENCE_REQUEST))
        assertEquals(DeepLink.CourseAttendance(12), parse("/me/attendance/12", Links.CATEGORY_ABSENCE_REQUEST))
    }

    @Test
    fun `team links carry their ids, a slugged team id included`() {
        // The team segment keeps only its leading digits, 598.
        assertEquals(DeepLink.TeamProject(598, 3), parse("/teams/598fde13iv8/projects/3"))
        assertEquals(DeepLink.TeamBoard(4, null), parse("/teach/courses/offerings/4/teams"))
        // The nested path yields the last team id, 9, not the earlier ids 4 and 2.
        assertEquals(DeepLink.TeamPage(9), parse("/teach/courses/offerings/4/teams/2/teams/9"))
    }

    @Test
    fun `links without a screen open on the web`() {
        assertEquals(DeepLink.Web("https://other.test/events/5"), parse("https://other.test/events/5"))
        // A relative path is completed with the base URL, and a file under a course does not open
        // a course screen.
        assertEquals(DeepLink.Web("https://portal.test/courses/networks/notes.pdf"), parse("/courses/networks/notes.pdf"))
        assertEquals(DeepLink.Web("https://portal.test/admin/users"), parse("https://portal.test/admin/users"))
    }
}
