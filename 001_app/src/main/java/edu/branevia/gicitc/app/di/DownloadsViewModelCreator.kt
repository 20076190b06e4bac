package edu.branevia.gicitc.app.di

import androidx.lifecycle.ViewModel
import edu.branevia.gicitc.app.feature.courses.DownloadsViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Koin view-model factory for DownloadsViewModel. Its single repository is resolved by the
 * constructor's declared type.
 */
class DownloadsViewModelCreator : (Scope, ParametersHolder) -> ViewModel {
    override fun invoke(scope: Scope, parameters: ParametersHolder): ViewModel = DownloadsViewModel(
        repo = scope.get(),
    )
}
