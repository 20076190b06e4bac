// The portal stand-in, session area: sign-in and tokens (auth/*), the signed-in user (me),
// password change, view-as, app config, device registration and push tokens.
package edu.branevia.gicitc.stubs

import edu.branevia.gicitc.app.data.api.AppConfigDto
import edu.branevia.gicitc.app.data.api.DeviceChangeRequest
import edu.branevia.gicitc.app.data.api.DeviceChangeResponse
import edu.branevia.gicitc.app.data.api.DeviceRegistrationRequest
import edu.branevia.gicitc.app.data.api.DeviceRegistrationResponse
import edu.branevia.gicitc.app.data.api.DeviceRegistrationResult
import edu.branevia.gicitc.app.data.api.DeviceStatus
import edu.branevia.gicitc.app.data.api.LoginRequest
import edu.branevia.gicitc.app.data.api.PasswordChangeRequest
import edu.branevia.gicitc.app.data.api.PasswordResetRequest
import edu.branevia.gicitc.app.data.api.ProfileUpdate
import edu.branevia.gicitc.app.data.api.PushTokenRequest
import edu.branevia.gicitc.app.data.api.RefreshRequest
import edu.branevia.gicitc.app.data.api.Role
import edu.branevia.gicitc.app.data.api.ViewAsRequest
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.route

/** Same bounds as the app's PasswordRules. */
private val PASSWORD_LENGTH = 8..72

fun Route.sessionRoutes(state: PortalState) {
    route("auth") {
        post("login") {
            val r = call.receive<LoginRequest>()
            if (r.email.isBlank()) throw problem(HttpStatusCode.BadRequest, "Enter your email", field = "email")
            if (r.password.isEmpty()) throw problem(HttpStatusCode.BadRequest, "Enter your password", field = "password")
            val account = state.account(r.email)?.takeIf { it.password.matches(r.password) }
                ?: throw problem(HttpStatusCode.Unauthorized, "Wrong email or password")
            call.respond(state.issue(account.user.id))
        }
        post("refresh") {
            val r = call.receive<RefreshRequest>()
            call.respond(state.refresh(r.refreshToken) ?: throw problem(HttpStatusCode.Unauthorized, "The session has expired"))
        }
        post("logout") {
            state.revoke(call.receive<RefreshRequest>().refreshToken)
            call.respond(HttpStatusCode.NoContent)
        }
        // Always accepted, so the answer never tells whether an account exists.
        post("password-reset") {
            val email = call.receive<PasswordResetRequest>().email.trim()
            state.locked { passwordResets += PortalState.PasswordReset(email, now(), account(email) != null) }
            call.respond(HttpStatusCode.Accepted)
        }
    }

    get("app/config") {
        val minimum = state.settings.minVersion
        val seeded = state.seed("appConfig", AppConfigDto.serializer()) ?: AppConfigDto()
        call.respond(seeded.copy(minVersionWindows = minimum ?: seeded.minVersionWindows))
    }

    signedIn(state) {
        route("me") {
            get { call.respond(call.caller.user) }
            // The app always sends all three fields; null clears one.
            patch {
                val p = call.receive<ProfileUpdate>()
                if ((p.displayName?.length ?: 0) > 100 || (p.displayNameKm?.length ?: 0) > 100) {
                    throw problem(HttpStatusCode.UnprocessableEntity, "Names are at most 100 characters", field = "displayName")
                }
                val id = call.caller.userId
                state.locked {
                    accounts.getValue(id).let {
                        it.user = it.user.copy(
                            displayName = p.displayName, displayNameKm = p.displayNameKm, preferredLocale = p.preferredLocale,
                        )
                    }
                }
                call.respond(state.userView(call.caller.grant))
            }
            // Other sessions of the user end; the answer is the caller's fresh pair.
            post("password") {
                val r = call.receive<PasswordChangeRequest>()
                val id = call.caller.userId
                val tokens = state.locked {
                    val account = accounts.getValue(id)
                    if (!account.password.matches(r.currentPassword)) {
                        throw problem(HttpStatusCode.BadRequest, "The current password is wrong", field = "currentPassword")
                    }
                    if (r.newPassword.length !in PASSWORD_LENGTH) {
                        throw problem(HttpStatusCode.UnprocessableEntity, "A password has 8 to 72 characters", field = "newPassword")
                    }
                    account.password = hashPassword(r.newPassword)
                    account.user = account.user.copy(mustChangePassword = false)
                    revokeUser(id)
                    issue(id)
                }
                call.respond(tokens)
            }
            route("device") {
                get {
                    val id = call.caller.userId
                    val status = state.locked {
                        val device = devices[id]
                        DeviceStatus(
                            registered = device != null,
                            deviceId = device?.deviceId.orEmpty(),
                            platform = device?.platform.orEmpty(),
                            model = device?.model.orEmpty(),
                            changeRequestStatus = deviceChanges.lastOrNull { it.userId == id }?.status.orEmpty(),
                        )
                    }
                    call.respond(status)
                }
                // One device per user: the first one registers, a different one is told another holds the place.
                post {
                    val r = call.receive<DeviceRegistrationRequest>()
                    if (r.deviceId.isBlank()) throw problem(HttpStatusCode.BadRequest, "No device id", field = "deviceId")
                    val id = call.caller.userId
                    val result = state.locked {
                        val current = devices[id]
                        when {
                            current == null -> DeviceRegistrationResult.REGISTERED
                            current.deviceId == r.deviceId -> DeviceRegistrationResult.ALREADY_REGISTERED
                            else -> return@locked DeviceRegistrationResult.OTHER_DEVICE_REGISTERED
                        }.also { devices[id] = PortalState.Device(r.deviceId, r.platform, r.model, current?.registeredAt ?: now()) }
                    }
                    call.respond(DeviceRegistrationResponse(result))
                }
                post("change-request") {
                    val r = call.receive<DeviceChangeRequest>()
                    if (r.reason.isBlank()) throw problem(HttpStatusCode.BadRequest, "Give a reason", field = "reason")
                    val id = call.caller.userId
                    val change = state.locked {
                        if (deviceChanges.any { it.userId == id && it.status == "PENDING" }) {
                            throw problem(HttpStatusCode.Conflict, "A device change is already waiting for a decision")
                        }
                        PortalState.DeviceChange(newId(), id, r, "PENDING").also { deviceChanges += it }
                    }
                    call.respond(DeviceChangeResponse(change.id, change.status))
                }
            }
            route("push-tokens") {
                post {
                    val r = call.receive<PushTokenRequest>()
                    if (r.token.isBlank()) throw problem(HttpStatusCode.BadRequest, "No token", field = "token")
                    val id = call.caller.userId
                    state.locked { pushTokens[r.token] = id to r }
                    call.respond(HttpStatusCode.NoContent)
                }
                delete("{token}") {
                    val token = call.parameters["token"].orEmpty()
                    val id = call.caller.userId
                    state.locked { if (pushTokens[token]?.first == id) pushTokens.remove(token) }
                    call.respond(HttpStatusCode.NoContent)
                }
            }
        }

        post("admin/users/{id}/view-as") {
            val admin = call.requireRole(Role.ADMIN)
            call.receive<ViewAsRequest>()
            val id = call.parameters["id"]?.toLongOrNull() ?: throw notFound("No such user")
            if (state.locked { id !in accounts }) throw notFound("No such user")
            call.respond(state.issue(id, viewerId = admin.userId))
        }
    }
}
