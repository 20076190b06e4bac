/*
 * Builds a ResourcesViewModel for Koin by resolving a ContentRepository from the given scope, and
 * constructs a new view model on each call.
 */
package edu.branevia.gicitc.app.di

import edu.branevia.gicitc.app.data.repo.ContentRepository
import edu.branevia.gicitc.app.feature.more.ResourcesViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class ResourcesViewModelFactory : (Scope, ParametersHolder) -> ResourcesViewModel {
    override fun invoke(scope: Scope, parameterList: ParametersHolder): ResourcesViewModel {
        val repo: ContentRepository = scope.get(ContentRepository::class)
        return ResourcesViewModel(repo)
    }
}
