// The portal stand-in: its whole state, in memory, seeded from portal-seed.json.
package edu.branevia.gicitc.stubs

import edu.branevia.gicitc.app.data.api.AppJson
import edu.branevia.gicitc.app.data.api.DeviceChangeRequest
import edu.branevia.gicitc.app.data.api.PushTokenRequest
import edu.branevia.gicitc.app.data.api.TokenResponse
import edu.branevia.gicitc.app.data.api.UserDto
import edu.branevia.gicitc.app.data.api.ViewerDto
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.atomic.AtomicLong
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject

/** Knobs of the stand-in; the defaults come from system properties so `exec:java -D...` can set them. */
data class StubSettings(
    val accessTtl: Duration = (System.getProperty("gicitc.stub.accessTtlSeconds")?.toLongOrNull() ?: 15 * 60L).seconds,
    val refreshTtl: Duration = System.getProperty("gicitc.stub.refreshTtlSeconds")?.toLongOrNull()?.seconds ?: 30.days,
    /** Sent as `X-Min-App-Version` on every response and as the Windows minimum in `app/config`; null sends neither. */
    val minVersion: String? = System.getProperty("gicitc.stub.minVersion")?.takeIf { it.isNotBlank() },
)

/**
 * Everything the stand-in knows. Routes change it under [locked]; an area keeps its own data in
 * [area], created from its key in the seed ([seed]).
 */
class PortalState(private val seedJson: JsonObject, @Volatile var settings: StubSettings = StubSettings()) {
    /** Replaceable so a test can move time on and let tokens expire. */
    @Volatile var clock: Clock = Clock.System
    private val random = SecureRandom()
    /** Ids for rows created at run time, above any seeded id. */
    private val ids = AtomicLong(100_000)

    class Account(var user: UserDto, var password: PasswordHash)

    /** One token pair; [viewerId] is the admin when the pair was issued by view-as. */
    class Grant(
        val userId: Long,
        val viewerId: Long?,
        val accessToken: String,
        val accessExpiresAt: Instant,
        val refreshToken: String,
        val refreshExpiresAt: Instant,
    )

    data class Device(val deviceId: String, val platform: String, val model: String?, val registeredAt: Instant)
    data class DeviceChange(val id: Long, val userId: Long, val request: DeviceChangeRequest, val status: String)
    data class PasswordReset(val email: String, val at: Instant, val accountExists: Boolean)

    val accounts = LinkedHashMap<Long, Account>()
    /** The one device each user registered. */
    val devices = HashMap<Long, Device>()
    val deviceChanges = mutableListOf<DeviceChange>()
    /** Push token to the user it was registered for. */
    val pushTokens = LinkedHashMap<String, Pair<Long, PushTokenRequest>>()
    val passwordResets = mutableListOf<PasswordReset>()
    private val byAccess = HashMap<String, Grant>()
    private val byRefresh = HashMap<String, Grant>()
    private val areas = HashMap<String, Any>()

    @Serializable
    private class SeedAccount(val user: UserDto, val password: String)

    init {
        seed("users", ListSerializer(SeedAccount.serializer()))?.forEach {
            accounts[it.user.id] = Account(it.user, PasswordHash.of(it.password, random))
        }
    }

    fun <T> locked(block: PortalState.() -> T): T = synchronized(this) { block() }

    fun newId(): Long = ids.incrementAndGet()

    fun now(): Instant = clock.now()

    /** The seed under [key], decoded with the app's JSON settings; null when the seed has no such key. */
    fun <T> seed(key: String, serializer: KSerializer<T>): T? =
        seedJson[key]?.let { AppJson.decodeFromJsonElement(serializer, it) }

    /** An area's own state, made on first use (usually from [seed]). */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> area(key: String, create: () -> T): T = locked { areas.getOrPut(key, create) as T }

    fun account(email: String): Account? = locked {
        accounts.values.firstOrNull { it.user.email.equals(email.trim(), ignoreCase = true) }
    }

    fun hashPassword(password: String): PasswordHash = PasswordHash.of(password, random)

    // ---- tokens -------------------------------------------------------------

    fun issue(userId: Long, viewerId: Long? = null): TokenResponse = locked {
        val now = now()
        val grant = Grant(userId, viewerId, token(), now + settings.accessTtl, token(), now + settings.refreshTtl)
        byAccess[grant.accessToken] = grant
        byRefresh[grant.refreshToken] = grant
        TokenResponse(grant.accessToken, grant.accessExpiresAt, grant.refreshToken, grant.refreshExpiresAt, userView(grant))
    }

    /** Rotates: the old pair stops working. Null for an unknown, revoked or expired refresh token. */
    fun refresh(refreshToken: String): TokenResponse? = locked {
        val grant = byRefresh[refreshToken] ?: return@locked null
        revoke(grant)
        if (grant.refreshExpiresAt <= now() || grant.userId !in accounts) null else issue(grant.userId, grant.viewerId)
    }

    fun revoke(refreshToken: String) {
        locked { byRefresh[refreshToken]?.let(::revoke) }
    }

    /** Signs the user out everywhere (their own pairs; an admin viewing them keeps theirs). */
    fun revokeUser(userId: Long) {
        locked { byRefresh.values.filter { it.userId == userId && it.viewerId == null }.forEach(::revoke) }
    }

    /** The grant behind a live access token; null when unknown, revoked or expired. */
    fun grant(accessToken: String): Grant? = locked {
        byAccess[accessToken]?.takeIf { it.accessExpiresAt > now() && it.userId in accounts }
    }

    /** The user as this grant sees it: under view-as, marked with the viewing admin. */
    fun userView(grant: Grant): UserDto = locked {
        val user = accounts.getValue(grant.userId).user
        val viewer = grant.viewerId?.let { accounts[it]?.user }
        if (viewer == null) user else user.copy(viewedBy = ViewerDto(viewer.id, viewer.email, viewer.displayName))
    }

    private fun revoke(grant: Grant) {
        byAccess.remove(grant.accessToken)
        byRefresh.remove(grant.refreshToken)
    }

    private fun token(): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))
}

/** A salted SHA-256 of a password; the plain text is never kept. */
class PasswordHash private constructor(private val salt: ByteArray, private val hash: ByteArray) {
    fun matches(password: String): Boolean = MessageDigest.isEqual(hash, digest(salt, password))

    companion object {
        fun of(password: String, random: SecureRandom): PasswordHash {
            val salt = ByteArray(16).also(random::nextBytes)
            return PasswordHash(salt, digest(salt, password))
        }

        private fun digest(salt: ByteArray, password: String): ByteArray =
            MessageDigest.getInstance("SHA-256").apply { update(salt) }.digest(password.toByteArray())
    }
}
