package edu.branevia.gicitc.app.di

import androidx.lifecycle.ViewModel
import edu.branevia.gicitc.app.feature.home.HomeViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Koin view-model factory for [HomeViewModel]; each constructor dependency is resolved from the scope.
 */
class HomeViewModelCreator : (Scope, ParametersHolder) -> ViewModel {
    /**
     * Each scope.get() takes its type from the matching constructor parameter, so changing a
     * parameter's type changes which definition is looked up. A type with no definition fails when
     * the view model is created. The passed parameters are never read.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): ViewModel = HomeViewModel(
        sessionManager    = scope.get(),
        attendanceRepo    = scope.get(),
        inboxRepo         = scope.get(),
        eventRepo         = scope.get(),
        courseRepo        = scope.get(),
        api               = scope.get(),
        userPreferences   = scope.get(),
        resultsRepository = scope.get(),
        absenceRepository = scope.get(),
        teachingRepository = scope.get(),
        timetableRepository = scope.get(),
        examRepository    = scope.get(),
    )
}
