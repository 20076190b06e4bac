package edu.branevia.gicitc.app.di

import edu.branevia.gicitc.app.core.AppEnvironment
import edu.branevia.gicitc.app.data.api.VersionGate
import edu.branevia.gicitc.app.data.auth.SessionManager
import edu.branevia.gicitc.app.data.repo.EventRepository
import edu.branevia.gicitc.app.data.settings.UserPreferences
import edu.branevia.gicitc.app.feature.more.SettingsViewModel
import edu.branevia.gicitc.app.platform.ExternalActions
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/** Builds [SettingsViewModel] from the scope's dependencies. */
class SettingsViewModelFactory :
    Function2<Scope, ParametersHolder, SettingsViewModel> {
    /**
     * Resolves six dependencies by type, unqualified and without parameters. [parameters] is never read, so
     * parameters given at the call site are dropped. A missing definition makes get throw.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): SettingsViewModel =
        SettingsViewModel(
            scope.get<UserPreferences>(null, null),
            scope.get<SessionManager>(null, null),
            scope.get<EventRepository>(null, null),
            scope.get<VersionGate>(null, null),
            scope.get<AppEnvironment>(null, null),
            scope.get<ExternalActions>(null, null),
        )
}
