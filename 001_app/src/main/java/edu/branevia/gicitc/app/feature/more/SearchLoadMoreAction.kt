package edu.branevia.gicitc.app.feature.more

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SearchLoadMoreAction(viewModel: SearchViewModel) : () -> Unit,
    FunctionReferenceImpl(0, viewModel, SearchViewModel::class.java, "loadMore", "loadMore()V", 0) {
    /**
     * Receiver is always the view model passed in, so this cast holds.
     */
    override fun invoke() {
        (receiver as SearchViewModel).loadMore()
    }
}
