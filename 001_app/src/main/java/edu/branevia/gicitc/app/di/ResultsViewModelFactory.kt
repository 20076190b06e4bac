/*
 * Koin definition that builds a ResultsViewModel from the ResultsRepository resolved in the
 * calling scope and leaves parameters unused.
 */
package edu.branevia.gicitc.app.di

import edu.branevia.gicitc.app.data.repo.ResultsRepository
import edu.branevia.gicitc.app.feature.results.ResultsViewModel

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class ResultsViewModelFactory : (Scope, ParametersHolder) -> ResultsViewModel {
    /**
     * A new view model is built on every invocation.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): ResultsViewModel =
        ResultsViewModel(repository = scope.get<ResultsRepository>())
}
