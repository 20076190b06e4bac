package edu.branevia.gicitc.app.feature.admin

import edu.branevia.gicitc.app.data.api.AdminUser
import edu.branevia.gicitc.app.data.api.Role
import edu.branevia.gicitc.app.data.api.UiError

/**
 * Admin Users state — query/role filters, the paged user list (reuses [PagedList]),
 * the pending deactivate/activate confirmation ([confirm]), and an in-flight/error flag for the
 * switch.
 */
data class AdminUsersState(
    val query: String = "",
    val role: Role? = null,
    val list: PagedList<AdminUser> = PagedList(),
    val confirm: AdminUser? = null,
    val switching: Boolean = false,
    val switchError: UiError? = null,
)
