/*
 * Checks the More menu's jobs against the portal stub: profile edits, language switching, search,
 * feedback and public pages. Results are checked on the view model state and, where the portal
 * keeps them, in the stub's accounts or feedback. Some effects reach the portal after the UI
 * updates, so those checks poll with eventually.
 */
package edu.branevia.gicitc.desktop

import edu.branevia.gicitc.app.RootViewModel
import edu.branevia.gicitc.app.core.AppLanguage
import edu.branevia.gicitc.app.core.LanguagePreference
import edu.branevia.gicitc.app.data.api.FeedbackKind
import edu.branevia.gicitc.app.data.auth.SessionManager
import edu.branevia.gicitc.app.feature.more.FeedbackViewModel
import edu.branevia.gicitc.app.feature.more.PageViewModel
import edu.branevia.gicitc.app.feature.more.ProfileViewModel
import edu.branevia.gicitc.app.feature.more.SearchViewModel
import edu.branevia.gicitc.app.feature.more.SettingsViewModel
import edu.branevia.gicitc.stubs.more
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.koin.core.parameter.parametersOf

/** The More menu's jobs against the portal stand-in: profile, language, search, feedback and pages. */
class MoreJobsTest : JobTest() {
    /**
     * This reads the account record from the stub under its lock.
     */
    private fun account(id: Long) = portal.state.locked { accounts.getValue(id).user }

    @Test
    fun `a profile edit is saved on the portal and shown at once`() {
        startApp()
        signIn(STUDENT, STUDENT_PASSWORD)
        val vm = koin.get<ProfileViewModel>()
        // The name is trimmed, and a blank second name is saved as null, as the check on account 1
        // shows.
        vm.save("  Sok Dara Jr ", " ")
        awaitValue(vm.ui) { it.saved }
        assertEquals("Sok Dara Jr", koin.get<SessionManager>().currentUser?.displayName)
        assertNull(account(1).displayNameKm)
    }

    @Test
    fun `the language switches to Khmer and back, and the account follows`() {
        startApp()
        signIn(STUDENT, STUDENT_PASSWORD)
        val vm = koin.get<SettingsViewModel>()
        vm.setLanguage(LanguagePreference.KM)
        // The language change appears in RootViewModel's state, which the whole app uses.
        awaitValue(koin.get<RootViewModel>().state) { it.language == AppLanguage.KM }
        // The account update reaches the portal after the UI changes, so this polls.
        eventually { account(1).preferredLocale == "km" }
        vm.setLanguage(LanguagePreference.EN)
        awaitValue(koin.get<RootViewModel>().state) { it.language == AppLanguage.EN }
        eventually { account(1).preferredLocale == "en" }
    }

    @Test
    fun `search refuses a short query, loads more and filters by type`() {
        startApp()
        val vm = koin.get<SearchViewModel>()
        vm.search(" e ", null)
        // A query of one letter after trimming is refused at once: the search neither runs nor is
        // marked done.
        assertFalse(vm.state.value.searched || vm.state.value.loading)
        vm.search("week", null)
        assertTrue(awaitValue(vm.state) { it.searched && !it.loading }.hasMore)
        vm.loadMore()
        // loadMore brings the total to 20 hits.
        assertEquals(20, awaitValue(vm.state) { !it.loading }.hits.size)
        // The stand-in's own course, linked where the app opens it; the type leaves its materials out.
        vm.search("network", "course")
        // The course filter leaves only the course itself, linked by its slug path.
        assertEquals(listOf("course" to "/courses/net"), awaitValue(vm.state) { !it.loading }.hits.map { it.type to it.url })
    }

    @Test
    fun `feedback refuses an empty message and sends a bug report`() {
        startApp()
        signIn(STUDENT, STUDENT_PASSWORD)
        val vm = koin.get<FeedbackViewModel>()
        vm.setMessage("   ")
        vm.send()
        // An empty message is not sent, so sending never starts.
        assertFalse(vm.state.value.sending)
        vm.setKind(FeedbackKind.BUG)
        vm.setMessage("The timetable froze")
        vm.send()
        awaitValue(vm.state) { it.sent }
        // The newest feedback on the stub is the one just sent.
        val sent = portal.state.locked { more().feedback.last() }
        assertEquals("The timetable froze" to FeedbackKind.BUG, sent.message to sent.kind)
    }

    @Test
    fun `the privacy page opens while signed out`() {
        startApp()
        val vm = koin.get<PageViewModel> { parametersOf("privacy") }
        val page = awaitValue(vm.state) { it.data != null }.data!!
        assertEquals("Privacy", page.title)
        // The page opens with no account, and its HTML body begins with a heading.
        assertTrue(page.bodyHtml.startsWith("<h2>"))
    }
}
