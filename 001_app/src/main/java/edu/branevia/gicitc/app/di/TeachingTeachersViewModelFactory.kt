/*
 * Koin definition that builds a TeachingTeachersViewModel from the TeachingRepository and a Clock,
 * both resolved from the calling scope, and ignores parameters.
 */
package edu.branevia.gicitc.app.di

import edu.branevia.gicitc.app.data.repo.TeachingRepository
import edu.branevia.gicitc.app.feature.teacher.TeachingTeachersViewModel

import kotlin.time.Clock

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class TeachingTeachersViewModelFactory : (Scope, ParametersHolder) -> TeachingTeachersViewModel {
    /**
     * The Clock comes from the scope, so whichever Clock is bound there sets the view model's
     * notion of the current time.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): TeachingTeachersViewModel =
        TeachingTeachersViewModel(
            teaching = scope.get<TeachingRepository>(),
            clock = scope.get<Clock>(),
        )
}
