package edu.branevia.gicitc.app.di

import edu.branevia.gicitc.app.data.auth.SessionManager
import edu.branevia.gicitc.app.feature.auth.ChangePasswordViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/** Builds [ChangePasswordViewModel] from the scope's dependencies. */
class ChangePasswordViewModelFactory :
    Function2<Scope, ParametersHolder, ChangePasswordViewModel> {
    /**
     * Only SessionManager is resolved. [parameters] is unread, so no call-site parameter reaches
     * ChangePasswordViewModel.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): ChangePasswordViewModel =
        ChangePasswordViewModel(
            scope.get<SessionManager>(null, null),
        )
}
