package edu.branevia.gicitc.app.di

import edu.branevia.gicitc.app.data.auth.SessionManager
import edu.branevia.gicitc.app.feature.auth.SignInViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/** Builds [SignInViewModel] from the scope's dependencies. */
class SignInViewModelFactory :
    Function2<Scope, ParametersHolder, SignInViewModel> {
    /**
     * Resolves only SessionManager, unqualified. [parameters] is ignored, so call-site parameters never
     * reach SignInViewModel.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): SignInViewModel =
        SignInViewModel(
            scope.get<SessionManager>(null, null),
        )
}
