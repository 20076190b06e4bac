/*
 * Wraps the view model's refresh call as a no-argument function object.
 */
package edu.branevia.gicitc.app.feature.attendance

internal class MyAbsenceRefreshAction(
    private val viewModel: MyAbsenceRequestsViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
