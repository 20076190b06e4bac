/*
 * Koin definition that builds a SessionTotalsViewModel with the TeachingRepository resolved from
 * the calling scope and never reads the parameters holder.
 */
package edu.branevia.gicitc.app.di

import edu.branevia.gicitc.app.data.repo.TeachingRepository
import edu.branevia.gicitc.app.feature.teacher.SessionTotalsViewModel

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class SessionTotalsViewModelFactory : (Scope, ParametersHolder) -> SessionTotalsViewModel {
    /**
     * Each invocation returns a fresh view model.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): SessionTotalsViewModel =
        SessionTotalsViewModel(teaching = scope.get<TeachingRepository>())
}
