/*
 * Function value whose every call makes the view model refresh.
 */
package edu.branevia.gicitc.app.feature.teacher

internal class AbsenceRefreshAction(
    private val viewModel: AbsenceDecisionsViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
