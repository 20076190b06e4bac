/*
 * Builds a MoreViewModel for Koin from a SessionManager, an InboxRepository and an
 * AbsenceRepository, each resolved by class from the given scope.
 */
package edu.branevia.gicitc.app.di

import edu.branevia.gicitc.app.data.auth.SessionManager
import edu.branevia.gicitc.app.data.repo.AbsenceRepository
import edu.branevia.gicitc.app.data.repo.InboxRepository
import edu.branevia.gicitc.app.feature.more.MoreViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class MoreViewModelFactory : (Scope, ParametersHolder) -> MoreViewModel {
    /**
     * Every call resolves the three dependencies again and returns a new MoreViewModel instance.
     */
    override fun invoke(scope: Scope, parameterList: ParametersHolder): MoreViewModel {
        val sessionManager: SessionManager = scope.get(SessionManager::class)
        val inboxRepo: InboxRepository = scope.get(InboxRepository::class)
        val absenceRepo: AbsenceRepository = scope.get(AbsenceRepository::class)
        return MoreViewModel(sessionManager, inboxRepo, absenceRepo)
    }
}
