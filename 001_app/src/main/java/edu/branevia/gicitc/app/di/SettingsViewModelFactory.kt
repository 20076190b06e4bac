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
     * Resolves six dependencies by type, unqualified and without parameters. p2 is never read, so
     * parameters given at the call site are dropped. A missing definition makes get throw.
     */
    override fun invoke(p1: Scope, p2: ParametersHolder): SettingsViewModel =
        SettingsViewModel(
            p1.get<UserPreferences>(null, null),
            p1.get<SessionManager>(null, null),
            p1.get<EventRepository>(null, null),
            p1.get<VersionGate>(null, null),
            p1.get<AppEnvironment>(null, null),
            p1.get<ExternalActions>(null, null),
        )
}
