/*
 * Function value whose every call asks the session totals view model to refresh.
 */
package edu.branevia.gicitc.app.feature.teacher

internal class SessionRefreshAction(
    private val viewModel: SessionTotalsViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
