/*
 * Runs the sign-in and session flows end to end. Each case starts the app, drives a view model or
 * SessionManager, and waits on RootViewModel's state or the view model's own state for the
 * outcome. The session and root properties are getters that call koin.get on every access rather
 * than being stored in a field.
 */
package edu.branevia.gicitc.desktop

import edu.branevia.gicitc.app.RootViewModel
import edu.branevia.gicitc.app.data.api.ErrorMessage
import edu.branevia.gicitc.app.data.auth.SessionManager
import edu.branevia.gicitc.app.data.auth.SessionState
import edu.branevia.gicitc.app.data.auth.SignOutReason
import edu.branevia.gicitc.app.data.auth.TokenStore
import edu.branevia.gicitc.app.feature.auth.ChangePasswordViewModel
import edu.branevia.gicitc.app.feature.auth.SignInViewModel
import edu.branevia.gicitc.stubs.StubSettings
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

/** The sign-in and session jobs, from the program's start against the portal stand-in. */
class SessionJobsTest : JobTest() {
    private val session get() = koin.get<SessionManager>()
    private val root get() = koin.get<RootViewModel>()

    @Test
    fun `sign in refuses empty fields, maps a wrong password, then signs in`() {
        startApp()
        val vm = koin.get<SignInViewModel>()
        // The refusal is read from state.value directly, without awaitValue, so missingFields must
        // already be set when signIn returns.
        vm.signIn(STUDENT, "")
        assertEquals(true, vm.state.value.missingFields)
        vm.signIn(STUDENT, "wrong-password")
        // The wrong password needs a round trip to the portal, so the error is waited for rather
        // than read at once.
        assertEquals(ErrorMessage.INVALID_CREDENTIALS, awaitValue(vm.state) { it.error != null }.error?.message)
        vm.signIn(STUDENT, STUDENT_PASSWORD)
        awaitValue(root.state) { (it.session as? SessionState.SignedIn)?.user?.email == STUDENT }
    }

    @Test
    fun `forgot password shows the reset notice`() {
        startApp()
        val vm = koin.get<SignInViewModel>()
        vm.requestReset(STUDENT)
        awaitValue(vm.state) { it.resetSent }
        // single() throws on zero or several recorded resets, so the request must reach the portal
        // exactly once.
        assertEquals(STUDENT, portal.state.locked { passwordResets.single().email })
    }

    @Test
    fun `sign out returns to sign-in with tokens wiped`() {
        startApp()
        signIn(STUDENT, STUDENT_PASSWORD)
        root.signOutFromLock()
        awaitValue(root.state) { it.session == SessionState.SignedOut(SignOutReason.USER) }
        // Checks TokenStore as well as the screen state, so a sign-out that left a stored session
        // behind would still fail here.
        assertFalse(koin.get<TokenStore>().hasSession())
    }

    @Test
    fun `a restart while signed in restores the session`() {
        startApp()
        signIn(STUDENT, STUDENT_PASSWORD)
        // Signs in, then restarts without signing in again. Reaching SignedIn with the same email
        // shows the session was restored, not newly made.
        restartApp()
        awaitValue(root.state) { (it.session as? SessionState.SignedIn)?.user?.email == STUDENT }
    }

    @Test
    fun `an access token near expiry is refreshed, and a refused refresh ends the session`() {
        // The refresh token's 2 s lifetime is shorter than the access token's 5 s. After the 2.5 s
        // sleep below, the next call's refresh is refused and the session ends as EXPIRED rather
        // than USER.
        startApp(StubSettings(accessTtl = 5.seconds, refreshTtl = 2.seconds))
        signIn(STUDENT, STUDENT_PASSWORD)
        // Within the client's expiry margin, so a call refreshes first and the pair rotates; the
        // app's own calls after sign-in may still be loading a token, so the next ones are watched.
        val before = koin.get<TokenStore>().refreshToken()
        // reloadUser is repeated until the stored refresh token is non-null and differs from the
        // one read before, which shows the pair was rotated.
        eventually { runBlocking { session.reloadUser() }; koin.get<TokenStore>().refreshToken().let { it != null && it != before } }
        // 2.5 s is longer than the 2 s lifetime of the newest refresh token, which was issued at
        // the rotation just observed.
        Thread.sleep(2_500)
        runBlocking { session.reloadUser() }
        awaitValue(root.state) { it.session == SessionState.SignedOut(SignOutReason.EXPIRED) }
    }

    @Test
    fun `a flagged user must change the password before the main screen`() {
        startApp()
        signIn(NEW_STUDENT, NEW_STUDENT_PASSWORD)
        // The cast runs without waiting; any state other than SignedIn fails with a
        // ClassCastException.
        assertEquals(true, (session.state.value as SessionState.SignedIn).user.mustChangePassword)
        val vm = koin.get<ChangePasswordViewModel>()
        // The first argument is the current password. The later wait on root checks that the flag
        // is cleared in the session itself, not only in the form's done state.
        vm.save(NEW_STUDENT_PASSWORD, "a-new-password")
        awaitValue(vm.state) { it.done }
        awaitValue(root.state) { (it.session as? SessionState.SignedIn)?.user?.mustChangePassword == false }
    }

    @Test
    fun `a minimum version above the app's blocks it`() {
        // 9.0.0 is given as the minimum version, and the app reports updateRequired without any
        // sign-in.
        startApp(StubSettings(minVersion = "9.0.0"))
        awaitValue(root.state) { it.updateRequired }
    }

    @Test
    fun `a visitor continues without an account and can go back to sign-in`() {
        startApp()
        val vm = root
        vm.continueAsVisitor()
        awaitValue(vm.state) { it.visitor }
        vm.showSignIn()
        awaitValue(vm.state) { !it.visitor }
    }

    @Test
    fun `signing in registers this device`() {
        startApp()
        signIn(STUDENT, STUDENT_PASSWORD)
        val userId = (session.state.value as SessionState.SignedIn).user.id
        // Registration may complete after signIn returns, so the device entry for this user id is
        // polled with eventually instead of being checked once.
        eventually { portal.state.locked { devices[userId] } != null }
    }
}
