/*
 * Runs the admin view models end to end inside the started app, signing in through the portal the
 * tests talk to and waiting on each state flow with awaitValue until the wanted condition holds.
 * The first test browses and filters users, views the app as one of them and returns. The second
 * moves a student's feedback between done and new, then views the app as its sender. The third
 * saves this computer's department device label, and a view model fetched again reads it back.
 */
package edu.branevia.gicitc.desktop

import edu.branevia.gicitc.app.RootViewModel
import edu.branevia.gicitc.app.data.api.FeedbackStatus
import edu.branevia.gicitc.app.data.api.Role
import edu.branevia.gicitc.app.data.auth.SessionManager
import edu.branevia.gicitc.app.data.auth.SessionState
import edu.branevia.gicitc.app.feature.admin.AdminFeedbackViewModel
import edu.branevia.gicitc.app.feature.admin.AdminUsersViewModel
import edu.branevia.gicitc.app.feature.admin.DepartmentDeviceViewModel
import edu.branevia.gicitc.app.feature.more.FeedbackViewModel
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

/** The admin jobs against the portal stand-in: users and view-as, the feedback inbox, department devices. */
class AdminJobsTest : JobTest() {
    /**
     * This is a getter, so the SessionManager is looked up from Koin at each use.
     */
    private val session get() = koin.get<SessionManager>()

    private fun awaitUser(test: (SessionState.SignedIn) -> Boolean) =
        awaitValue(session.state) { it is SessionState.SignedIn && test(it) } as SessionState.SignedIn

    @Test
    fun `an admin pages and searches users, views the app as a student and ends it`() {
        startApp()
        signIn(ADMIN, ADMIN_PASSWORD)
        val vm = koin.get<AdminUsersViewModel>()
        // The first page holds 20 users.
        assertEquals(20, awaitValue(vm.state) { !it.list.loading && it.list.items.isNotEmpty() }.list.items.size)
        vm.loadMore()
        // Paging on until hasMore is false yields every account the portal holds.
        assertEquals(portal.state.locked { accounts.size }, awaitValue(vm.state) { !it.list.loading && !it.list.hasMore }.list.items.size)
        vm.setQuery("sok")
        vm.setRole(Role.STUDENT)
        val found = awaitValue(vm.state) { !it.list.loading && it.list.items.isNotEmpty() }.list.items
        // The filter keeps only students, and inactive ones are not hidden.
        assertTrue(found.all { it.role == Role.STUDENT } && found.any { !it.active })
        // Viewing as takes two steps: choosing the user, then confirming.
        vm.askViewAs(found.single { it.email == STUDENT })
        vm.viewAs()
        // While viewing as, viewedBy names the admin who started it.
        assertEquals(ADMIN, awaitUser { it.user.viewedBy != null }.user.viewedBy?.email)
        koin.get<RootViewModel>().endViewAs()
        awaitUser { it.user.email == ADMIN && it.user.viewedBy == null }
    }

    @Test
    fun `an admin marks sent feedback done, reopens it and views the app as its sender`() {
        startApp()
        signIn(STUDENT, STUDENT_PASSWORD)
        koin.get<FeedbackViewModel>().run {
            setMessage("The exam timer is wrong")
            send()
            awaitValue(state) { it.sent }
        }
        runBlocking { session.signOut() }
        signIn(ADMIN, ADMIN_PASSWORD)
        val vm = koin.get<AdminFeedbackViewModel>()
        val item = awaitValue(vm.state) { s -> s.list.items.any { it.message == "The exam timer is wrong" } }
            .list.items.first { it.message == "The exam timer is wrong" }
        vm.toggleDone(item)
        // Once marked done, the item leaves the list under the starting status filter, and a null
        // status shows it again.
        awaitValue(vm.state) { s -> s.list.items.none { it.id == item.id } }
        vm.setStatus(null)
        val done = awaitValue(vm.state) { s -> s.list.items.any { it.id == item.id } }.list.items.first { it.id == item.id }
        assertEquals(FeedbackStatus.DONE, done.status)
        vm.toggleDone(done)
        // A second toggle sets it back to NEW.
        awaitValue(vm.state) { s -> s.list.items.first { it.id == item.id }.status == FeedbackStatus.NEW }
        vm.viewAsSender(done)
        assertEquals(STUDENT, awaitUser { it.user.viewedBy != null }.user.email)
    }

    @Test
    fun `an admin registers this computer as a department device`() {
        startApp()
        signIn(ADMIN, ADMIN_PASSWORD)
        val vm = koin.get<DepartmentDeviceViewModel>()
        val start = awaitValue(vm.state) { !it.loading }
        // Before saving, there is no device and no error.
        assertNull(start.device ?: start.error)
        vm.label("Lab 3 front desk")
        vm.save()
        assertEquals("Lab 3 front desk", awaitValue(vm.state) { it.device != null }.device?.label)
        val reopened = koin.get<DepartmentDeviceViewModel>()
        assertEquals("Lab 3 front desk", awaitValue(reopened.state) { !it.loading }.device?.label)
    }
}
