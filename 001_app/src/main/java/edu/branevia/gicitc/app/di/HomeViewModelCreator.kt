/*
 * Builds the home view model by pulling twelve dependencies, ranging from session and attendance
 * to timetable and exam data, out of one Koin scope.
 */
package edu.branevia.gicitc.app.di

import edu.branevia.gicitc.app.feature.home.HomeViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Koin view-model factory for [HomeViewModel]; each constructor dependency is resolved from the scope.
 */
class HomeViewModelCreator : (Scope, ParametersHolder) -> HomeViewModel {
    /**
     * Each scope.get() takes its type from the named constructor parameter, so one missing
     * definition makes the whole creation throw; the parameters argument is never used.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): HomeViewModel = HomeViewModel(
        session        = scope.get(),
        attendance     = scope.get(),
        inbox          = scope.get(),
        events         = scope.get(),
        courses        = scope.get(),
        api            = scope.get(),
        preferences    = scope.get(),
        results        = scope.get(),
        absences       = scope.get(),
        teaching       = scope.get(),
        timetable      = scope.get(),
        examRepository = scope.get(),
    )
}
