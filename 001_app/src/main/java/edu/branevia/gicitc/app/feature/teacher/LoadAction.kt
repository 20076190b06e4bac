package edu.branevia.gicitc.app.feature.teacher

private class LoadAction(private val viewModel: RollCallViewModel) : () -> Unit {
    /**
     * Calls the same viewModel.load() as ReloadAction.
     */
    override fun invoke() = viewModel.load()
}
