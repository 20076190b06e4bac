/*
 * Builds a ProfileViewModel for Koin by resolving the SessionManager from the given scope, and
 * returns a new view model on every invocation.
 */
package edu.branevia.gicitc.app.di

import edu.branevia.gicitc.app.data.auth.SessionManager
import edu.branevia.gicitc.app.feature.more.ProfileViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class ProfileViewModelFactory : (Scope, ParametersHolder) -> ProfileViewModel {
    override fun invoke(scope: Scope, parameterList: ParametersHolder): ProfileViewModel {
        val sessionManager: SessionManager = scope.get(SessionManager::class)
        return ProfileViewModel(sessionManager)
    }
}
