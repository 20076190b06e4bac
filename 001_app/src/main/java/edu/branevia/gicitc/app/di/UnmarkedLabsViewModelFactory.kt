package edu.branevia.gicitc.app.di

import androidx.lifecycle.ViewModel

import edu.branevia.gicitc.app.data.repo.TeachingRepository
import edu.branevia.gicitc.app.feature.teacher.UnmarkedLabsViewModel

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class UnmarkedLabsViewModelFactory : (Scope, ParametersHolder) -> ViewModel {
    /**
     * Parameters go unused; each call builds a new UnmarkedLabsViewModel from TeachingRepository.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): ViewModel =
        UnmarkedLabsViewModel(repository = scope.get<TeachingRepository>())
}
