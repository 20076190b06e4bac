/*
 * Koin definition that creates a MyTeamsViewModel with the TeamRepository resolved from the scope
 * it is invoked in, and does not read parameters.
 */
package edu.branevia.gicitc.app.di


import edu.branevia.gicitc.app.data.repo.TeamRepository
import edu.branevia.gicitc.app.feature.teams.MyTeamsViewModel

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class MyTeamsViewModelFactory : (Scope, ParametersHolder) -> MyTeamsViewModel {
    /**
     * Koin's get throws when no TeamRepository definition is reachable.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): MyTeamsViewModel =
        MyTeamsViewModel(teams = scope.get<TeamRepository>())
}
