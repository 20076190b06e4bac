/*
 * Koin definition that constructs a NewAbsenceRequestViewModel with the AbsenceRepository taken
 * from the invoking scope and ignores the parameters holder.
 */
package edu.branevia.gicitc.app.di

import edu.branevia.gicitc.app.data.repo.AbsenceRepository
import edu.branevia.gicitc.app.feature.attendance.NewAbsenceRequestViewModel

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class NewAbsenceRequestViewModelFactory : (Scope, ParametersHolder) -> NewAbsenceRequestViewModel {
    /**
     * Each call produces a separate view model instance.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): NewAbsenceRequestViewModel =
        NewAbsenceRequestViewModel(absences = scope.get<AbsenceRepository>())
}
