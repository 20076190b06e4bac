/*
 * Koin definition for RootViewModel that wires in four dependencies from the calling scope:
 * session manager, user preferences, version gate and app lock. The parameters holder is ignored.
 */
package edu.branevia.gicitc.app.di


import edu.branevia.gicitc.app.AppLock
import edu.branevia.gicitc.app.RootViewModel
import edu.branevia.gicitc.app.data.api.VersionGate
import edu.branevia.gicitc.app.data.auth.SessionManager
import edu.branevia.gicitc.app.data.settings.UserPreferences

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class RootViewModelFactory : (Scope, ParametersHolder) -> RootViewModel {
    /**
     * Each get resolves by type, so the scope must reach a definition for all four, or
     * construction fails before any view model exists.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): RootViewModel =
        RootViewModel(
            session = scope.get<SessionManager>(),
            preferences = scope.get<UserPreferences>(),
            versionGate = scope.get<VersionGate>(),
            lock = scope.get<AppLock>(),
        )
}
