/*
 * Creates a ReleaseNotesViewModel from a Koin scope by pairing ContentRepository with
 * AppEnvironment.
 */
package edu.branevia.gicitc.app.di

import edu.branevia.gicitc.app.core.AppEnvironment
import edu.branevia.gicitc.app.data.repo.ContentRepository
import edu.branevia.gicitc.app.feature.more.ReleaseNotesViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/** Builds [ReleaseNotesViewModel] from the scope's dependencies. */
class ReleaseNotesViewModelFactory :
    Function2<Scope, ParametersHolder, ReleaseNotesViewModel> {
    /**
     * Arguments follow the constructor's order, ContentRepository first and then AppEnvironment,
     * both unqualified, and any parameters the caller passes are ignored.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): ReleaseNotesViewModel =
        ReleaseNotesViewModel(
            scope.get<ContentRepository>(null, null),
            scope.get<AppEnvironment>(null, null),
        )
}
