package edu.branevia.gicitc.app

import edu.branevia.gicitc.app.core.runSuspendCatching
import edu.branevia.gicitc.app.data.api.GicitcApi
import edu.branevia.gicitc.app.data.api.VersionGate
import edu.branevia.gicitc.app.data.auth.SessionManager
import edu.branevia.gicitc.app.data.auth.SessionState
import edu.branevia.gicitc.app.data.auth.isViewedAs
import edu.branevia.gicitc.app.data.device.DeviceRepository
import edu.branevia.gicitc.app.data.push.PushRegistrar
import edu.branevia.gicitc.app.data.repo.DownloadRepository
import edu.branevia.gicitc.app.data.repo.ExamProctorStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * App-wide lifecycle owner: wires local-data cleanup, starts push and session handling,
 * primes the app lock, checks the app config once and registers the device for signed-in users.
 */
class AppController(
    private val session: SessionManager,
    private val versionGate: VersionGate,
    private val api: GicitcApi,
    private val push: PushRegistrar,
    internal val devices: DeviceRepository,
    private val downloads: DownloadRepository,
    private val lock: AppLock,
    private val scope: CoroutineScope,
    private val proctor: ExamProctorStore,
) {
    private var started = false

    fun start() {
        // Later calls are no-ops, so the cleanup callbacks are registered and the coroutines
        // launched only once.
        if (started) return
        started = true

        // Clearing local data also wipes offline downloads and exam-proctor state.
        session.onLocalDataCleared { downloads.deleteAllFiles() }
        session.onLocalDataCleared { proctor.clear() }

        push.start()

        // The lock check below reads session.state.value as it stands after this call returns, so
        // this must run first.
        session.start()

        // AppLock's cold-open gate depends on whether the session is currently signed in.
        lock.onColdStart(session.state.value is SessionState.SignedIn)

        // One-shot app-config check on start; failures are ignored.
        scope.launch { runSuspendCatching { versionGate.onConfig(api.appConfig()) } }

        // Device auto-register: once per signed-in user id, skipped while the user must change
        // the password or the session is a viewed-as session.
        scope.launch {
            // A sign-out or password-change phase maps to null before the id, so
            // distinctUntilChanged lets the same id through again afterwards, and registration
            // repeats after re-sign-in or after the password is changed.
            session.state
                .map { resolved ->
                    (resolved as? SessionState.SignedIn)?.user
                        ?.takeIf { user -> !user.mustChangePassword && !user.isViewedAs }
                        ?.id
                }
                .distinctUntilChanged()
                .filterNotNull()
                .collect {
                    // Best-effort: failures are swallowed.
                    runSuspendCatching { devices.register() }
                }
        }
    }
}
