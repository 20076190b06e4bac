/*
 * Builds an InboxViewModel for Koin from two dependencies resolved from the given scope, an
 * InboxRepository and a SessionManager.
 */
package edu.branevia.gicitc.app.di

import edu.branevia.gicitc.app.data.auth.SessionManager
import edu.branevia.gicitc.app.data.repo.InboxRepository
import edu.branevia.gicitc.app.feature.inbox.InboxViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Implements the same function shape Koin uses for definition lambdas, so an instance can stand in
 * wherever such a builder is expected.
 */
class InboxViewModelFactory : (Scope, ParametersHolder) -> InboxViewModel {
    override fun invoke(scope: Scope, parameterList: ParametersHolder): InboxViewModel {
        val inboxRepo: InboxRepository = scope.get(InboxRepository::class)
        val sessionManager: SessionManager = scope.get(SessionManager::class)
        return InboxViewModel(inboxRepo, sessionManager)
    }
}
