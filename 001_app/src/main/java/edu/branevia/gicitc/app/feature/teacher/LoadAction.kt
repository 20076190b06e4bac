/*
 * Wraps the view model's load call as a no-argument function value.
 */
package edu.branevia.gicitc.app.feature.teacher

internal class LoadAction(private val viewModel: RollCallViewModel) : () -> Unit {
    override fun invoke() = viewModel.load()
}
