/*
 * Checks the inbox against the portal stub: the paged announcements with a retry after an outage,
 * the unread count of notifications, and notification preferences saved or rolled back.
 * Announcements load in pages, and moreAnnouncements tells whether another page remains. Outage
 * recovery relies on restarting the stub on the same port, which is the base URL the app was
 * given.
 */
package edu.branevia.gicitc.desktop

import edu.branevia.gicitc.app.data.api.ErrorMessage
import edu.branevia.gicitc.app.feature.inbox.InboxViewModel
import edu.branevia.gicitc.app.feature.inbox.NotificationPrefsViewModel
import edu.branevia.gicitc.stubs.notify
import edu.branevia.gicitc.stubs.startPortalStub
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class InboxJobTest : JobTest() {
    @Test
    fun `announcements come pinned first, and load more brings the next page`() {
        startApp()
        val vm = koin.get<InboxViewModel>()
        val first = awaitValue(vm.announcements) { !it.data.isNullOrEmpty() }.data!!
        // The first page holds 50, and pinned announcements come first.
        assertEquals(50, first.size)
        assertTrue(first.first().pinned)
        awaitValue(vm.moreAnnouncements) { it }
        vm.loadMoreAnnouncements()
        // The second page adds 8, for 58 in all.
        awaitValue(vm.announcements) { it.data?.size == 58 }
        // With every announcement loaded, no further page is offered.
        awaitValue(vm.moreAnnouncements) { !it }
    }

    @Test
    fun `a load-more that failed while the portal was down brings the same page once it is back`() {
        startApp()
        val vm = koin.get<InboxViewModel>()
        awaitValue(vm.moreAnnouncements) { it }
        // The port is kept so the new stub listens where the app's base URL points.
        val port = portal.port
        portal.stop()
        vm.loadMoreAnnouncements()
        // The failed load ends with an error and no refresh running, and the list keeps the first
        // page.
        awaitValue(vm.announcements) { it.error != null && !it.refreshing }
        portal = startPortalStub(port)
        vm.loadMoreAnnouncements()
        // The retry brings the page that failed, not the one after it, so the total is 58 again.
        awaitValue(vm.announcements) { it.data?.size == 58 }
    }

    @Test
    fun `a new notification raises the unread count, reading one and then all clears it`() {
        startApp()
        signIn(STUDENT, STUDENT_PASSWORD)
        // The new notification goes to user 1, the signed-in student.
        portal.state.notify(1, "results", "New grade")
        val vm = koin.get<InboxViewModel>()
        // There are four notifications after the new one, three of them unread.
        val list = awaitValue(vm.notifications) { it.data?.size == 4 }.data!!
        awaitValue(vm.unread) { it == 3 }
        vm.markRead(list.first { it.title == "New grade" })
        awaitValue(vm.unread) { it == 2 }
        vm.markAllRead()
        awaitValue(vm.unread) { it == 0 }
    }

    @Test
    fun `a preference change is kept on the portal, and one it refuses rolls back`() {
        startApp()
        signIn(STUDENT, STUDENT_PASSWORD)
        val vm = koin.get<NotificationPrefsViewModel>()
        awaitValue(vm.state) { it.items != null }
        vm.change("events", email = true)
        awaitValue(vm.state) { !it.saving && it.items!!.first { p -> p.category == "events" }.email }
        vm.change("account", push = false)
        // The portal refuses turning off push for account. The state reports a validation error,
        // and the next line checks the switch is back on.
        val refused = awaitValue(vm.state) { !it.saving && it.error != null }
        assertEquals(ErrorMessage.VALIDATION, refused.error!!.message)
        assertTrue(refused.items!!.first { it.category == "account" }.push)
        // A new view model loads from the portal, so it shows that the events change was saved
        // there.
        val again = koin.get<NotificationPrefsViewModel>()
        assertTrue(awaitValue(again.state) { it.items != null }.items!!.first { it.category == "events" }.email)
    }
}
