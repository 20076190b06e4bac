/*
 * Supplies the base for every job test: an in-process portal stub on a free port, and the app's
 * Koin graph built with initApp over a temporary app folder. startApp must come first in each
 * test, since portal and koin stay unset until then. The blocking helpers bridge the app's flows
 * and the stub's state into plain test code, with a 10 s limit. shutDown runs before each restart
 * and after each test, so only one graph is live at a time over the folder.
 */
package edu.branevia.gicitc.desktop

import edu.branevia.gicitc.app.core.AppEnvironment
import edu.branevia.gicitc.app.core.Platform
import edu.branevia.gicitc.app.data.auth.SessionManager
import edu.branevia.gicitc.app.data.auth.SessionState
import edu.branevia.gicitc.app.di.initApp
import edu.branevia.gicitc.app.platform.AppFolder
import edu.branevia.gicitc.app.platform.platformModule
import edu.branevia.gicitc.stubs.PortalStub
import edu.branevia.gicitc.stubs.StubSettings
import edu.branevia.gicitc.stubs.startPortalStub
import app.cash.sqldelight.db.SqlDriver
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.koin.core.Koin
import org.koin.core.context.stopKoin
import org.koin.dsl.module

/**
 * A job test: the portal stand-in in this process on a free port, and the app's Koin graph started
 * through initApp with the desktop platform module, as runDesktopApp starts it, over a fresh app folder.
 */
abstract class JobTest {
    /** The app folder; removed after the test as far as work the app left running allows. */
    protected val home: File = Files.createTempDirectory("gicitc-job").toFile()

    /**
     * Tests may replace the stub, as after a restart on the same port.
     */
    protected lateinit var portal: PortalStub
    protected lateinit var koin: Koin

    /** Starts the stand-in and the app; call once at the top of each test. */
    protected fun startApp(settings: StubSettings = StubSettings()) {
        portal = startPortalStub(settings = settings)
        restartApp()
    }

    /** Starts the app (again) over the same app folder, as a relaunch does. */
    protected fun restartApp() {
        // The earlier graph's scope and driver close before a new graph opens the same folder.
        shutDown()
        val env = AppEnvironment(baseUrl = portal.baseUrl, appVersion = AppInfo.VERSION, platform = Platform.WINDOWS, storeUrl = "${portal.baseUrl}/app")
        // The extra module supplies AppFolder on the temporary folder, so app files land there.
        koin = initApp(env, listOf(platformModule, module { single { AppFolder(home) } })).koin
    }

    /**
     * Signs in through the session, for jobs that start signed in, and waits for the device
     * registration the app sends after sign-in (none while a password change is due).
     */
    protected fun signIn(email: String, password: String) = runBlocking {
        koin.get<SessionManager>().signIn(email, password)
        val user = (awaitValue(koin.get<SessionManager>().state) { it is SessionState.SignedIn } as SessionState.SignedIn).user
        // A user who must change the password gets no device registration, so there is nothing to
        // wait for.
        if (!user.mustChangePassword) eventually { portal.state.locked { user.id in devices } }
    }

    /** The first value of [flow] that passes [test], within 10 s. */
    protected fun <T> awaitValue(flow: Flow<T>, test: (T) -> Boolean): T = runBlocking {
        // first returns the current value if it already passes, so a state that is already ready
        // returns at once.
        withTimeout(10_000) { flow.first(test) }
    }

    /** Waits up to 10 s for [test], for effects seen only in the stand-in's state. */
    protected fun eventually(test: () -> Boolean) = runBlocking {
        // Checks every 50 ms, about 200 times before the timeout.
        withTimeout(10_000) { while (!test()) delay(50) }
    }

    @AfterEach
    fun stopApp() {
        shutDown()
        // A test that failed before startApp has no stub to stop.
        if (::portal.isInitialized) portal.stop()
        home.deleteRecursively()
    }

    /** Ends the app's background work and closes its cache file, as quitting does, then Koin. */
    private fun shutDown() {
        // The scope is cancelled before the driver closes, so background work stops before its
        // database does.
        if (::koin.isInitialized) {
            koin.get<CoroutineScope>().cancel()
            koin.get<SqlDriver>().close()
        }
        stopKoin()
    }

    /**
     * These are the accounts the portal stub accepts.
     */
    companion object {
        const val STUDENT = "student@gicitc.test"
        const val STUDENT_PASSWORD = "student123"
        const val TEACHER = "teacher@gicitc.test"
        const val TEACHER_PASSWORD = "teacher123"
        const val ADMIN = "admin@gicitc.test"
        const val ADMIN_PASSWORD = "admin1234"
        const val NEW_STUDENT = "newstudent@gicitc.test"
        const val NEW_STUDENT_PASSWORD = "changeme1"
    }
}
