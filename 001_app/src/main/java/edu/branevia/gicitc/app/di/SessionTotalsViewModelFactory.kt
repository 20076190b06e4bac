package edu.branevia.gicitc.app.di

import androidx.lifecycle.ViewModel

import edu.branevia.gicitc.app.data.repo.TeachingRepository
import edu.branevia.gicitc.app.feature.teacher.SessionTotalsViewModel

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class SessionTotalsViewModelFactory : (Scope, ParametersHolder) -> ViewModel {
    /**
     * Resolves TeachingRepository, as the other teacher-screen factories do; parameters are
     * ignored.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): ViewModel =
        SessionTotalsViewModel(repository = scope.get<TeachingRepository>())
}
