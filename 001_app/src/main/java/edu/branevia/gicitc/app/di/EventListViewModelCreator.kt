/*
 * Builds an EventListViewModel for Koin from the events and session dependencies found in the
 * scope; parameters from the caller are not read.
 */
package edu.branevia.gicitc.app.di

import edu.branevia.gicitc.app.feature.events.EventListViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class EventListViewModelCreator : (Scope, ParametersHolder) -> EventListViewModel {
    override fun invoke(scope: Scope, parameters: ParametersHolder): EventListViewModel = EventListViewModel(
        events = scope.get(),
        session = scope.get(),
    )
}
