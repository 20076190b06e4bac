package edu.branevia.gicitc.app.di

import androidx.lifecycle.ViewModel
import edu.branevia.gicitc.app.feature.courses.CourseListViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Koin view-model factory for CourseListViewModel. Only scope definitions are used, and the passed
 * parameters are ignored.
 */
class CourseListViewModelCreator : (Scope, ParametersHolder) -> ViewModel {
    override fun invoke(scope: Scope, parameters: ParametersHolder): ViewModel = CourseListViewModel(
        repo = scope.get(),
        sessionManager = scope.get(),
    )
}
