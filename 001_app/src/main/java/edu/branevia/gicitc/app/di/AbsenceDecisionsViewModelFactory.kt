/*
 * Builds an AbsenceDecisionsViewModel for Koin by resolving the absence repository and session
 * manager from the calling scope, and ignores the parameters holder.
 */
package edu.branevia.gicitc.app.di

import edu.branevia.gicitc.app.data.auth.SessionManager
import edu.branevia.gicitc.app.data.repo.AbsenceRepository
import edu.branevia.gicitc.app.feature.teacher.AbsenceDecisionsViewModel

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class AbsenceDecisionsViewModelFactory : (Scope, ParametersHolder) -> AbsenceDecisionsViewModel {
    /**
     * Each call constructs a new view model, and resolution fails if either dependency has no
     * definition reachable from the scope.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): AbsenceDecisionsViewModel =
        AbsenceDecisionsViewModel(
            absences = scope.get<AbsenceRepository>(),
            session = scope.get<SessionManager>(),
        )
}
