package edu.branevia.gicitc.app.feature.more

/** Loads the next page of search results. */
internal class SearchLoadMoreAction(
    private val viewModel: SearchViewModel,
) : () -> Unit {
    /**
     * Receiver is always the view model passed in; each call asks it for one more page.
     */
    override fun invoke() {
        viewModel.loadMore()
    }
}
