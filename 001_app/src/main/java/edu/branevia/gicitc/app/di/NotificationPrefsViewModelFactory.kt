/*
 * Builds a NotificationPrefsViewModel for Koin by resolving its InboxRepository from the given
 * scope, and constructs a new view model on every invocation.
 */
package edu.branevia.gicitc.app.di

import edu.branevia.gicitc.app.data.repo.InboxRepository
import edu.branevia.gicitc.app.feature.inbox.NotificationPrefsViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class NotificationPrefsViewModelFactory : (Scope, ParametersHolder) -> NotificationPrefsViewModel {
    override fun invoke(scope: Scope, parameterList: ParametersHolder): NotificationPrefsViewModel {
        val repo: InboxRepository = scope.get(InboxRepository::class)
        return NotificationPrefsViewModel(repo)
    }
}
