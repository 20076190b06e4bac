package edu.branevia.gicitc.app.feature.teacher

import androidx.lifecycle.viewModelScope

import edu.branevia.gicitc.app.data.api.SessionToken
import edu.branevia.gicitc.app.data.repo.TeacherRepository

import java.util.concurrent.CancellationException

import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.stateIn

/**
 * Companion-mode view model (the rotating QR): extends the shared
 * [LiveSessionViewModel] (lifecycle + the live attendance feed) and adds only
 * the rotating token.
 *
 * The pace is adaptive: we exchange the token, render it, then sleep until the
 * token expires (clamped 1–60s). After a failed exchange we retry in 3s.
 */
class QrDisplayViewModel(
    sessionId: Long,
    teacher: TeacherRepository,
) : LiveSessionViewModel(sessionId, teacher) {

    /** Current rotating QR token; null until the first one arrives. */
    val token: StateFlow<SessionToken?> = channelFlow {
        // Runs only while collected. stateIn stops it five seconds after the last collector
        // leaves, so a configuration change does not restart it.
        while (true) {
            // Cancellation propagates; any other failure just skips this round.
            val result = try {
                Result.success(teacher.token(sessionId))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            // Nothing is sent on failure, so the last good token stays on screen.
            result.getOrNull()?.let { send(it) }
            // Sleeps until expiry. With 45s left it waits 45s, an already-expired token retries
            // after 1s, and 90s is capped at 60s.
            val wait = result.getOrNull()
                ?.let { (it.expiresAt - Clock.System.now()).coerceIn(1.seconds, 60.seconds) }
                ?: 3.seconds // a failed exchange: don't hammer
            delay(wait)
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)
}
