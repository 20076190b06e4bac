package edu.branevia.gicitc.app.di

import edu.branevia.gicitc.app.data.api.GicitcApi
import edu.branevia.gicitc.app.data.auth.SessionManager
import edu.branevia.gicitc.app.feature.admin.AdminFeedbackViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/** Admin feedback inbox — top-level factory. */
class AdminFeedbackViewModelFactory :
    Function2<Scope, ParametersHolder, AdminFeedbackViewModel> {
    /**
     * Uses the same unqualified GicitcApi and SessionManager lookups as
     * AdminUsersViewModelFactory. Parameters in [parameters] are never forwarded.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): AdminFeedbackViewModel =
        AdminFeedbackViewModel(
            scope.get<GicitcApi>(null, null),
            scope.get<SessionManager>(null, null),
        )
}
