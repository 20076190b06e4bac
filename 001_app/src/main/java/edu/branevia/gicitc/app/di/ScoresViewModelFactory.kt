/*
 * Koin definition that creates a ScoresViewModel backed by the ResultsRepository resolved from the
 * invoking scope and ignores parameters.
 */
package edu.branevia.gicitc.app.di

import edu.branevia.gicitc.app.data.repo.ResultsRepository
import edu.branevia.gicitc.app.feature.results.ScoresViewModel

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class ScoresViewModelFactory : (Scope, ParametersHolder) -> ScoresViewModel {
    /**
     * Each call yields a new view model instance.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): ScoresViewModel =
        ScoresViewModel(repository = scope.get<ResultsRepository>())
}
