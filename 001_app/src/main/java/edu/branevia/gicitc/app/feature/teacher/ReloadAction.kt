/*
 * Another no-argument wrapper that calls the view model's load method when invoked.
 */
package edu.branevia.gicitc.app.feature.teacher

internal class ReloadAction(private val viewModel: RollCallViewModel) : () -> Unit {
    override fun invoke() = viewModel.load()
}
