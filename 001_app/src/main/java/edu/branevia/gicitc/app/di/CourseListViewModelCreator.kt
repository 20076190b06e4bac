/*
 * Builds a CourseListViewModel for Koin, taking its course and session dependencies from the given
 * scope; the parameters holder goes unused.
 */
package edu.branevia.gicitc.app.di

import edu.branevia.gicitc.app.feature.courses.CourseListViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class CourseListViewModelCreator : (Scope, ParametersHolder) -> CourseListViewModel {
    override fun invoke(scope: Scope, parameters: ParametersHolder): CourseListViewModel = CourseListViewModel(
        courses = scope.get(),
        session = scope.get(),
    )
}
