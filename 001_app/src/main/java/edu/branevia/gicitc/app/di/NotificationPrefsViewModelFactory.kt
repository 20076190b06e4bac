package edu.branevia.gicitc.app.di

import androidx.lifecycle.ViewModel
import edu.branevia.gicitc.app.data.repo.InboxRepository
import edu.branevia.gicitc.app.feature.inbox.NotificationPrefsViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Resolves InboxRepository as the inbox factories do. Whether they share an instance depends on
 * how it is bound.
 */
class NotificationPrefsViewModelFactory : (Scope, ParametersHolder) -> ViewModel {
    override fun invoke(scope: Scope, parameterList: ParametersHolder): ViewModel {
        val repo: InboxRepository = scope.get(InboxRepository::class)
        return NotificationPrefsViewModel(repo)
    }
}
