/*
 * Koin definition that builds a MyAbsenceRequestsViewModel. Its only dependency, the
 * AbsenceRepository, is resolved from the calling scope, and supplied parameters go unused.
 */
package edu.branevia.gicitc.app.di

import edu.branevia.gicitc.app.data.repo.AbsenceRepository
import edu.branevia.gicitc.app.feature.attendance.MyAbsenceRequestsViewModel

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class MyAbsenceRequestsViewModelFactory : (Scope, ParametersHolder) -> MyAbsenceRequestsViewModel {
    /**
     * Each invocation returns a new view model instance.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): MyAbsenceRequestsViewModel =
        MyAbsenceRequestsViewModel(
            absences = scope.get<AbsenceRepository>(),
        )
}
