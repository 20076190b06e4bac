/*
 * Builds a TeachTeamsViewModel for Koin by resolving a CourseRepository from the given scope, and
 * returns a new instance on every invocation.
 */
package edu.branevia.gicitc.app.di

import edu.branevia.gicitc.app.data.repo.CourseRepository
import edu.branevia.gicitc.app.feature.teams.TeachTeamsViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class TeachTeamsViewModelFactory : (Scope, ParametersHolder) -> TeachTeamsViewModel {
    override fun invoke(scope: Scope, parameterList: ParametersHolder): TeachTeamsViewModel {
        val repo: CourseRepository = scope.get(CourseRepository::class)
        return TeachTeamsViewModel(repo)
    }
}
