package edu.branevia.gicitc.app.di

import edu.branevia.gicitc.app.data.auth.SessionManager
import edu.branevia.gicitc.app.feature.auth.SignInViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/** Builds [SignInViewModel] from the scope's dependencies. */
class SignInViewModelFactory :
    Function2<Scope, ParametersHolder, SignInViewModel> {
    /**
     * Resolves only SessionManager, unqualified. p2 is ignored, so call-site parameters never
     * reach SignInViewModel.
     */
    override fun invoke(p1: Scope, p2: ParametersHolder): SignInViewModel =
        SignInViewModel(
            p1.get<SessionManager>(null, null),
        )
}
