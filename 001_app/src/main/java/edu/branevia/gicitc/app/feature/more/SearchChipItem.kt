package edu.branevia.gicitc.app.feature.more

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

internal class SearchChipItem(
    private val items: List<Any?>,
    private val viewModel: SearchViewModel,
    private val queryDelegate: MutableState<*>,
    private val stateDelegate: State<*>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Each chip item must be a String type name; anything else throws here.
        val type = items[index] as String
        FilterChip(
            selected = searchScreenState(stateDelegate).type == type,
            onClick = remember(viewModel, type, queryDelegate, stateDelegate) {
                SearchChipClickAction(
                    viewModel,
                    type,
                    queryDelegate,
                    stateDelegate
                )
            },
            label = {
                SearchChipLabel(type)
            },
        )
    }
}
