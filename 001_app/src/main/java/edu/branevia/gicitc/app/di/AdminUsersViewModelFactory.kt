package edu.branevia.gicitc.app.di

import edu.branevia.gicitc.app.data.api.GicitcApi
import edu.branevia.gicitc.app.data.auth.SessionManager
import edu.branevia.gicitc.app.feature.admin.AdminUsersViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/** Builds [AdminUsersViewModel] from the scope's dependencies. */
class AdminUsersViewModelFactory :
    Function2<Scope, ParametersHolder, AdminUsersViewModel> {
    /**
     * Null qualifiers select the unqualified GicitcApi and SessionManager definitions. [parameters] is
     * ignored, so nothing per-instance is passed in.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): AdminUsersViewModel =
        AdminUsersViewModel(
            scope.get<GicitcApi>(null, null),
            scope.get<SessionManager>(null, null),
        )
}
