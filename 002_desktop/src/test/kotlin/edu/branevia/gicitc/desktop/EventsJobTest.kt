/*
 * Checks the events feature against the portal stub: the public list, registering, waiting-list
 * places, cancelling and tickets. The detail view models are built through event(), which waits
 * for loaded data. Snackbar messages are caught with message(), which subscribes to the messages
 * flow before running the action so that a message emitted at once is not missed.
 */
package edu.branevia.gicitc.desktop

import edu.branevia.gicitc.app.data.api.RegistrationStatus
import edu.branevia.gicitc.app.feature.events.EventDetailViewModel
import edu.branevia.gicitc.app.feature.events.EventListViewModel
import edu.branevia.gicitc.app.feature.events.TicketViewModel
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.jetbrains.compose.resources.StringResource
import org.junit.jupiter.api.Test
import org.koin.core.parameter.parametersOf

class EventsJobTest : JobTest() {
    /**
     * Returns the view model only after its detail has loaded, so actions act on a known
     * registration state.
     */
    private fun event(id: Long) = koin.get<EventDetailViewModel> { parametersOf(id) }.also { vm -> awaitValue(vm.state) { it.data != null } }

    /** Runs [action] and returns the snackbar message it sends. */
    private fun message(vm: EventDetailViewModel, action: () -> Unit): StringResource = runBlocking {
        // The collector starts first and waits for a single message. The timeout fails the test
        // instead of hanging if none comes.
        val next = async { withTimeout(10_000) { vm.messages.first() } }
        // This loop yields until the collector is subscribed. An action run before then could emit
        // with nobody listening.
        while (vm.messages.subscriptionCount.value == 0) kotlinx.coroutines.yield()
        action()
        next.await()
    }

    @Test
    fun `signed out, all events list, signed in, mine too`() {
        startApp()
        val signedOut = koin.get<EventListViewModel>()
        // Signed out, the full list still loads, with all six events.
        assertEquals(6, awaitValue(signedOut.all) { !it.data.isNullOrEmpty() }.data!!.size)
        assertFalse(signedOut.signedIn)
        signIn(STUDENT, STUDENT_PASSWORD)
        val vm = koin.get<EventListViewModel>()
        // A fresh view model after sign-in also lists the student's own events, here only event 1.
        assertEquals(listOf(1L), awaitValue(vm.mine) { !it.data.isNullOrEmpty() }.data!!.map { it.id })
    }

    @Test
    fun `registering takes a place, or a waiting-list place once the event is full`() {
        startApp()
        signIn(STUDENT, STUDENT_PASSWORD)
        val open = event(6)
        // The message is compared by its resource key, so the test does not depend on the
        // language.
        assertEquals("event_registered", message(open) { open.register() }.key)
        awaitValue(open.state) { it.data?.myStatus == RegistrationStatus.REGISTERED }
        val full = event(2)
        assertEquals("event_waitlisted", message(full) { full.register() }.key)
        // The first student turned away from a full event gets waiting-list position 1.
        assertEquals(1, awaitValue(full.state) { it.data?.myStatus == RegistrationStatus.WAITLISTED }.data!!.waitlistPosition)
    }

    @Test
    fun `cancelling gives the place up`() {
        startApp()
        signIn(STUDENT, STUDENT_PASSWORD)
        val vm = event(1)
        vm.cancel()
        // After the cancel, the status clears and the event's count drops to zero.
        assertEquals(0, awaitValue(vm.state) { it.data?.myStatus == null }.data!!.registeredCount)
    }

    @Test
    fun `a registered student's ticket carries its code in the QR payload`() {
        startApp()
        signIn(STUDENT, STUDENT_PASSWORD)
        val ticket = awaitValue(koin.get<TicketViewModel> { parametersOf(1L) }.state) { it.data != null }.data!!
        // The payload joins a fixed prefix, the event id and the ticket code with colons. For
        // event 1 with code C it reads "gicitc:event-ticket:1:C".
        assertEquals("gicitc:event-ticket:1:${ticket.code}", ticket.qrPayload)
    }
}
