/*
 * Wraps the profile view model's endViewAs call as a no-argument callback.
 */
package edu.branevia.gicitc.app.feature.more

/** Leaves "view as". */
class ProfileEndViewAsAction(
    private val viewModel: ProfileViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.endViewAs()
}
