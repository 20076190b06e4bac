/*
 * Wraps the view model's markUnmarkedPresent call as a no-argument function value.
 */
package edu.branevia.gicitc.app.feature.teacher

internal class MarkUnmarkedPresentAction(private val viewModel: RollCallViewModel) : () -> Unit {
    override fun invoke() = viewModel.markUnmarkedPresent()
}
