// The portal stand-in, area "admin": the users list, the feedback inbox (the feedback the
// "more" area receives) and department devices. Seeded from the "admin" key of portal-seed.json.
package edu.branevia.gicitc.stubs

import edu.branevia.gicitc.app.data.api.AdminUser
import edu.branevia.gicitc.app.data.api.DepartmentDevice
import edu.branevia.gicitc.app.data.api.DepartmentDeviceRegistration
import edu.branevia.gicitc.app.data.api.FeedbackStatus
import edu.branevia.gicitc.app.data.api.FeedbackStatusUpdate
import edu.branevia.gicitc.app.data.api.Role
import edu.branevia.gicitc.app.data.api.UserDto
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import kotlinx.serialization.Serializable

@Serializable
class AdminSeed(
    /** More accounts for the users list to search and page through; they sign in with [password]. */
    val users: List<UserDto> = emptyList(),
    val password: String = "student123",
    /** Accounts shown as disabled. */
    val disabled: Set<Long> = emptySet(),
    val departmentDevices: Map<String, DepartmentDevice> = emptyMap(),
)

class AdminArea(seed: AdminSeed) {
    val disabled = seed.disabled.toMutableSet()
    /** By the registering computer's device id. */
    val devices = LinkedHashMap(seed.departmentDevices)
}

fun Route.adminRoutes(state: PortalState) {
    // Made when the routes are built, so the seeded accounts can sign in (and be viewed) from the start.
    val admin = state.area("admin") {
        val seed = state.seed("admin", AdminSeed.serializer()) ?: AdminSeed()
        state.locked { seed.users.forEach { accounts[it.id] = PortalState.Account(it, hashPassword(seed.password)) } }
        AdminArea(seed)
    }

    signedIn(state) {
        route("admin") {
            get("users") {
                call.requireRole(Role.ADMIN)
                val q = call.request.queryParameters["q"].orEmpty().trim()
                val role = call.enumParameter<Role>("role")
                val users = state.locked {
                    accounts.values.map { it.user }
                        .filter { u ->
                            (role == null || u.role == role) && (q.isEmpty() || listOfNotNull(u.displayName, u.displayNameKm, u.email, u.studentId)
                                .any { it.contains(q, ignoreCase = true) })
                        }
                        .sortedBy { (it.displayName ?: it.email).lowercase() }
                        .map { AdminUser(it.id, it.email, it.displayName, it.displayNameKm, it.studentId, it.role, it.id !in admin.disabled) }
                }
                call.respond(users.paged(call))
            }
            route("feedback") {
                get {
                    call.requireRole(Role.ADMIN)
                    val status = call.enumParameter<FeedbackStatus>("status")
                    val items = state.locked { more().feedback.filter { status == null || it.status == status }.sortedByDescending { it.createdAt } }
                    call.respond(items.paged(call))
                }
                put("{id}/status") {
                    call.requireRole(Role.ADMIN)
                    val id = call.parameters["id"]?.toLongOrNull()
                    val status = call.receive<FeedbackStatusUpdate>().status
                    val item = state.locked {
                        val list = more().feedback
                        val i = list.indexOfFirst { it.id == id }.takeIf { it >= 0 } ?: throw notFound("No such feedback")
                        list[i].copy(status = status).also { list[i] = it }
                    }
                    call.respond(item)
                }
            }
            route("department-devices") {
                get("{deviceId}") {
                    call.requireRole(Role.ADMIN)
                    val device = state.locked { admin.devices[call.parameters["deviceId"]] }
                    call.respond(device ?: throw notFound("This device is not registered"))
                }
                // Registering again renames the device and makes it active.
                post {
                    call.requireRole(Role.ADMIN)
                    val r = call.receive<DepartmentDeviceRegistration>()
                    val label = r.label.trim()
                    if (label.isEmpty() || label.length > 100) {
                        throw problem(HttpStatusCode.UnprocessableEntity, "A label has 1 to 100 characters", field = "label")
                    }
                    if (r.deviceId.isBlank()) throw problem(HttpStatusCode.BadRequest, "The device id is missing", field = "deviceId")
                    val device = state.locked {
                        val id = admin.devices[r.deviceId]?.id ?: newId()
                        DepartmentDevice(id, label, r.platform, active = true).also { admin.devices[r.deviceId] = it }
                    }
                    call.respond(device)
                }
            }
        }
    }
}

/** The query parameter [name] as an enum value; absent is null, an unknown value a 400. */
private inline fun <reified E : Enum<E>> ApplicationCall.enumParameter(name: String): E? =
    request.queryParameters[name]?.let { value ->
        enumValues<E>().firstOrNull { it.name == value } ?: throw problem(HttpStatusCode.BadRequest, "Unknown $name: $value", field = name)
    }
