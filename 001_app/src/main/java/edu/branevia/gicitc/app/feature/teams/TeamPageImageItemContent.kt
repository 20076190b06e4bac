/*
 * Draws the lazy-list row for a PageImage at an index, handing ImageRow the shared busy flag and a
 * delete callback.
 */
package edu.branevia.gicitc.app.feature.teams

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import edu.branevia.gicitc.app.data.api.PageImage

class TeamPageImageItemContent(
    private val items: List<Any?>,
    private val busyState: State<Boolean>,
    private val deletingImageState: MutableState<PageImage?>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val image = items[index] as PageImage
        val busy = busyState.value
        // Delete only stores the image in deletingImageState; remembering per image keeps the
        // lambda stable across recompositions.
        val onDelete = remember(image) { { deletingImageState.value = image } }
        ImageRow(image, busy, onDelete)
    }
}
