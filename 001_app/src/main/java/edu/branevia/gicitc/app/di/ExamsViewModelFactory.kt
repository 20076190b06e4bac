/*
 * Builds an ExamsViewModel for Koin by resolving its one ExamRepository dependency from the given
 * scope, and constructs a new view model on every call.
 */
package edu.branevia.gicitc.app.di

import edu.branevia.gicitc.app.data.repo.ExamRepository
import edu.branevia.gicitc.app.feature.exams.ExamsViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class ExamsViewModelFactory : (Scope, ParametersHolder) -> ExamsViewModel {
    override fun invoke(scope: Scope, parameterList: ParametersHolder): ExamsViewModel {
        val repo: ExamRepository = scope.get(ExamRepository::class)
        return ExamsViewModel(repo)
    }
}
