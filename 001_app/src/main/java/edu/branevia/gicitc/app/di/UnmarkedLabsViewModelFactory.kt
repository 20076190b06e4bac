/*
 * Koin definition that constructs an UnmarkedLabsViewModel with the TeachingRepository resolved
 * from the invoking scope and leaves parameters unused.
 */
package edu.branevia.gicitc.app.di

import edu.branevia.gicitc.app.data.repo.TeachingRepository
import edu.branevia.gicitc.app.feature.teacher.UnmarkedLabsViewModel

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class UnmarkedLabsViewModelFactory : (Scope, ParametersHolder) -> UnmarkedLabsViewModel {
    /**
     * A separate view model is created on every call.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): UnmarkedLabsViewModel =
        UnmarkedLabsViewModel(teaching = scope.get<TeachingRepository>())
}
