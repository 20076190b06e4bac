package edu.branevia.gicitc.app.di

import androidx.lifecycle.ViewModel
import edu.branevia.gicitc.app.feature.events.EventListViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class EventListViewModelCreator : (Scope, ParametersHolder) -> ViewModel {
    /**
     * Named arguments keep this call independent of the constructor's parameter order. The passed
     * parameters are never read.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): ViewModel = EventListViewModel(
        repo = scope.get(),
        sessionManager = scope.get(),
    )
}
