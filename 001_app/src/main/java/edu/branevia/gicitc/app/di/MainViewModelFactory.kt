/*
 * Assembles the MainViewModel for Koin by resolving five dependencies from the given scope and
 * passing them to its constructor. Each lookup goes by class, so every one of these types needs a
 * definition reachable from that scope. If any lookup cannot be resolved, Koin fails the call
 * before the view model is created.
 */
package edu.branevia.gicitc.app.di

import edu.branevia.gicitc.app.data.auth.SessionManager
import edu.branevia.gicitc.app.data.push.DeepLinkBus
import edu.branevia.gicitc.app.data.repo.AbsenceRepository
import edu.branevia.gicitc.app.data.repo.CourseRepository
import edu.branevia.gicitc.app.data.repo.InboxRepository
import edu.branevia.gicitc.app.ui.navigation.MainViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class MainViewModelFactory : (Scope, ParametersHolder) -> MainViewModel {
    override fun invoke(scope: Scope, parameterList: ParametersHolder): MainViewModel {
        val sessionManager: SessionManager = scope.get(SessionManager::class)
        val courseRepo: CourseRepository = scope.get(CourseRepository::class)
        val inboxRepo: InboxRepository = scope.get(InboxRepository::class)
        val absenceRepo: AbsenceRepository = scope.get(AbsenceRepository::class)
        val deepLinkBus: DeepLinkBus = scope.get(DeepLinkBus::class)
        return MainViewModel(sessionManager, courseRepo, inboxRepo, absenceRepo, deepLinkBus)
    }
}
