/*
 * Exercises session rules with controlled inputs: ErrorMapper turning failures into user messages,
 * TokenRefresher deciding whether a failed refresh ends the session, VersionGate latching the
 * update requirement, PasswordRules' length bounds and AppLock's away-time lock. HTTP goes through
 * a Ktor MockEngine that gives every request the same reply, tokens live in an InMemorySecureStore
 * and settings in a PropertiesSettings. Each Clock is an object whose now() the test sets, so
 * every outcome depends only on the values chosen here.
 */
package edu.branevia.gicitc.app

import com.russhwolf.settings.PropertiesSettings
import edu.branevia.gicitc.app.core.AppEnvironment
import edu.branevia.gicitc.app.core.Platform
import edu.branevia.gicitc.app.data.api.ApiException
import edu.branevia.gicitc.app.data.api.AppConfigDto
import edu.branevia.gicitc.app.data.api.AuthApi
import edu.branevia.gicitc.app.data.api.ErrorContext
import edu.branevia.gicitc.app.data.api.ErrorMapper
import edu.branevia.gicitc.app.data.api.ErrorMessage
import edu.branevia.gicitc.app.data.api.FieldError
import edu.branevia.gicitc.app.data.api.Problem
import edu.branevia.gicitc.app.data.api.TokenResponse
import edu.branevia.gicitc.app.data.api.UserDto
import edu.branevia.gicitc.app.data.api.VersionGate
import edu.branevia.gicitc.app.data.auth.SessionSignals
import edu.branevia.gicitc.app.data.auth.TokenRefresher
import edu.branevia.gicitc.app.data.auth.TokenStore
import edu.branevia.gicitc.app.data.settings.UserPreferences
import edu.branevia.gicitc.app.feature.auth.PasswordRules
import edu.branevia.gicitc.app.platform.Biometrics
import edu.branevia.gicitc.app.platform.DeviceInfo
import edu.branevia.gicitc.app.platform.InMemorySecureStore
import edu.branevia.gicitc.app.data.api.AppJson
import io.ktor.client.HttpClient
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpStatusCode
import java.io.IOException
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ErrorMapperTest {
    @Test
    fun `a known code wins over the status, and 401 reads by context`() {
        // TOO_LATE arrives with a 400, a status that would otherwise read as generic, so getting
        // ABSENCE_TOO_LATE shows the problem code is looked at before the status.
        val absence = ApiException(400, Problem(code = "TOO_LATE"))
        assertEquals(ErrorMessage.ABSENCE_TOO_LATE, ErrorMapper.map(absence).message)
        // The same bare 401 means bad credentials during sign-in but an expired session with no
        // context.
        assertEquals(ErrorMessage.INVALID_CREDENTIALS, ErrorMapper.map(ApiException(401), ErrorContext.SIGN_IN).message)
        assertEquals(ErrorMessage.SESSION_EXPIRED, ErrorMapper.map(ApiException(401)).message)
    }

    @Test
    fun `a field message is preferred to the detail, and transport failures read as offline`() {
        // Both a detail and a field error are present, and the mapped detail is the field's "Not
        // an email", not "Bad input".
        val invalid = ApiException(422, Problem(detail = "Bad input", errors = listOf(FieldError("email", "Not an email"))))
        assertEquals("Not an email", ErrorMapper.map(invalid).detail)
        assertEquals(ErrorMessage.OFFLINE, ErrorMapper.map(IOException("down")).message)
        // An ApiException with a null status counts as no response at all, the same as an
        // IOException.
        assertEquals(ErrorMessage.OFFLINE, ErrorMapper.map(ApiException(null)).message)
    }
}

class TokenRefresherTest {
    private val clock = object : Clock { override fun now() = Instant.fromEpochSeconds(1_000_000) }
    private val user = UserDto(id = 1, email = "a@b.test")

    private fun refresher(status: HttpStatusCode, tokens: TokenStore, signals: SessionSignals): TokenRefresher {
        // Every request gets the same problem body with the given status, so the status alone
        // decides how the refresh fails.
        val engine = MockEngine { respond("""{"code":"X"}""", status) }
        return TokenRefresher(AuthApi(HttpClient(engine) { install(ContentNegotiation) { json(AppJson) } }), tokens, signals)
    }

    /**
     * The access token expires ten seconds after the fixed now. The tests below depend on
     * currentTokens reaching the refresh endpoint, since the mock's status is what decides their
     * result.
     */
    private fun signedIn() = TokenStore(InMemorySecureStore(), clock).apply {
        save(TokenResponse("old", clock.now() + 10.seconds, "refresh-1", user = user))
    }

    @Test
    fun `a rejected refresh ends the session and says so`() = runTest {
        val tokens = signedIn()
        val signals = SessionSignals()
        // The collector is launched and run to its first suspension before the refresh, so it is
        // already waiting when Expired is emitted. The join then waits for it, and a wrong signal
        // fails the test.
        val expired = launch { assertEquals(SessionSignals.Signal.Expired, signals.signals.first()) }
        testScheduler.runCurrent()
        // A 401 on refresh yields null tokens and an empty store rather than an exception.
        assertNull(refresher(HttpStatusCode.Unauthorized, tokens, signals).currentTokens())
        assertFalse(tokens.hasSession())
        expired.join()
    }

    @Test
    fun `any other refresh failure keeps the session`() = runTest {
        val tokens = signedIn()
        // A 503 is rethrown to the caller and the stored session is kept.
        assertThrows<ApiException> { refresher(HttpStatusCode.ServiceUnavailable, tokens, SessionSignals()).currentTokens() }
        assertTrue(tokens.hasSession())
    }
}

class VersionGateTest {
    /**
     * The app runs as version 1.4.0 on the given platform.
     */
    private fun gate(platform: Platform) = VersionGate(AppEnvironment("https://x.test", "1.4.0", platform, "https://x.test/app"))

    @Test
    fun `the update gate latches on and never lifts`() {
        val gate = gate(Platform.WINDOWS)
        // 1.5 is above 1.4.0, so the gate closes.
        gate.onConfig(AppConfigDto(minVersionWindows = "1.5"))
        assertTrue(gate.updateRequired.value)
        // Once the gate is closed, neither a lower minimum nor a null one reopens it.
        gate.onMinimumVersion("1.0")
        gate.onMinimumVersion(null)
        assertTrue(gate.updateRequired.value)
    }

    @Test
    fun `macOS is never gated by the config`() {
        val gate = gate(Platform.MACOS)
        // A Windows minimum far above 1.4.0 leaves a macOS gate open.
        gate.onConfig(AppConfigDto(minVersionWindows = "9.0"))
        assertFalse(gate.updateRequired.value)
    }
}

class PasswordRulesTest {
    @Test
    fun `both length bounds are inclusive`() {
        assertTrue(PasswordRules.isValid("a".repeat(8)) && PasswordRules.isValid("a".repeat(72)))
        assertFalse(PasswordRules.isValid("a".repeat(7)) || PasswordRules.isValid("a".repeat(73)))
    }
}

class AppLockTest {
    /**
     * The clock reads this var on every call, so the tests move time by reassigning it.
     */
    private var now = Instant.fromEpochSeconds(0)
    private val clock = object : Clock { override fun now() = now }
    private val device = object : DeviceInfo {
        override val platform = Platform.WINDOWS
        override val model = "Test"
        override fun systemLanguageTag() = "en"
    }

    private fun lock(available: Boolean): AppLock {
        // Empty Properties give fresh preferences for each lock. Biometric unlock is switched on,
        // so availability and time away are what vary.
        val preferences = UserPreferences(PropertiesSettings(java.util.Properties()), device).apply { setBiometricUnlock(true) }
        val biometrics = object : Biometrics {
            override fun isAvailable() = available
            override suspend fun authenticate(title: String, subtitle: String, cancel: String) = true
        }
        return AppLock(preferences, biometrics, clock)
    }

    /**
     * The steps run in the order background, advance, foreground, so all the elapsed time falls
     * between leaving and returning.
     */
    private fun AppLock.away(time: Duration) {
        onBackground()
        now += time
        onForeground()
    }

    @Test
    fun `locks only after more than five minutes away`() {
        val lock = lock(available = true)
        // Exactly five minutes away leaves the lock open, but a later absence of five minutes and
        // one second closes it. The limit is strict, and each absence is measured on its own.
        lock.away(5.minutes)
        assertFalse(lock.locked.value)
        lock.away(5.minutes + 1.seconds)
        assertTrue(lock.locked.value)
    }

    @Test
    fun `never locks where biometrics are unavailable`() {
        val lock = lock(available = false)
        // Even when signed in at cold start and away for an hour, the lock stays open without
        // biometrics.
        lock.onColdStart(signedIn = true)
        lock.away(1.minutes * 60)
        assertFalse(lock.locked.value)
    }
}
