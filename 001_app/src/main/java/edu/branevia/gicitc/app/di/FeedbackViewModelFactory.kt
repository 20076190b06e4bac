package edu.branevia.gicitc.app.di

import edu.branevia.gicitc.app.data.api.GicitcApi
import edu.branevia.gicitc.app.feature.more.FeedbackViewModel
import edu.branevia.gicitc.app.platform.DeviceInfo
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/** Feedback submission — top-level factory. */
class FeedbackViewModelFactory :
    Function2<Scope, ParametersHolder, FeedbackViewModel> {
    /**
     * Takes no runtime parameters. [parameters] is unused, and both GicitcApi and DeviceInfo come from the
     * scope by type.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): FeedbackViewModel =
        FeedbackViewModel(
            scope.get<GicitcApi>(null, null),
            scope.get<DeviceInfo>(null, null),
        )
}
