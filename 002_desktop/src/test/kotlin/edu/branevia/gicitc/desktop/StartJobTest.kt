package edu.branevia.gicitc.desktop

import edu.branevia.gicitc.app.RootViewModel
import edu.branevia.gicitc.app.data.auth.SessionState
import org.junit.jupiter.api.Test

class StartJobTest : JobTest() {
    @Test
    fun `the program starts signed out on an empty app folder`() {
        startApp()
        awaitValue(koin.get<RootViewModel>().state) { it.session is SessionState.SignedOut }
    }
}
