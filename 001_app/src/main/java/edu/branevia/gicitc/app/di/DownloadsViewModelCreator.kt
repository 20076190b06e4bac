/*
 * Koin factory that builds a new DownloadsViewModel on each call; its downloads dependency comes
 * from the scope, and passed parameters are ignored.
 */
package edu.branevia.gicitc.app.di

import edu.branevia.gicitc.app.feature.courses.DownloadsViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class DownloadsViewModelCreator : (Scope, ParametersHolder) -> DownloadsViewModel {
    override fun invoke(scope: Scope, parameters: ParametersHolder): DownloadsViewModel = DownloadsViewModel(
        downloads = scope.get(),
    )
}
