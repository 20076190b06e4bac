/*
 * Two start-up checks: a fresh start reaches a SignedOut session, and after sign-in MainViewModel
 * resolves from Koin, so an exception during its creation fails the case.
 */
package edu.branevia.gicitc.desktop

import edu.branevia.gicitc.app.RootViewModel
import edu.branevia.gicitc.app.data.auth.SessionState
import edu.branevia.gicitc.app.ui.navigation.MainViewModel
import org.junit.jupiter.api.Test

class StartJobTest : JobTest() {
    @Test
    fun `the program starts signed out on an empty app folder`() {
        startApp()
        awaitValue(koin.get<RootViewModel>().state) { it.session is SessionState.SignedOut }
    }

    @Test
    fun `signing in opens the main screen`() {
        startApp()
        signIn(STUDENT, STUDENT_PASSWORD)
        koin.get<MainViewModel>()
    }
}
