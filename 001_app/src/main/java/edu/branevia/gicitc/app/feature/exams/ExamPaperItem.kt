/*
 * Draws one chip of the question strip in a lazy list, picked by list index. The chip reads its
 * question from items. It is marked selected when that index equals shown, and it is tinted when
 * the paper state reports the question answered. Taps report the list index through go, not the
 * question id.
 */
package edu.branevia.gicitc.app.feature.exams

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import edu.branevia.gicitc.app.core.AppLanguage
import edu.branevia.gicitc.app.core.DateFormats
import edu.branevia.gicitc.app.data.api.ExamQuestion

internal class ExamPaperItem(
    private val items: List<ExamQuestion>,
    private val state: PaperState,
    private val shown: Int,
    private val go: (Int) -> Unit,
    private val language: AppLanguage,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val q = items[index]
        val answered = state.answered(q.id)
        // Selection compares list positions, not question numbers or ids.
        val selected = index == shown
        // Answered questions get the secondary container colours; the rest keep the defaults.
        val colors = if (answered) FilterChipDefaults.filterChipColors(
            containerColor = MaterialTheme.colorScheme.secondaryContainer,
            labelColor = MaterialTheme.colorScheme.onSecondaryContainer,
        ) else FilterChipDefaults.filterChipColors()
        // A number of zero or below falls back to the 1-based position, so number 0 at index 4
        // shows as 5.
        val number = q.number.takeIf { it > 0 } ?: (index + 1)
        FilterChip(
            selected = selected,
            onClick = { go(index) },
            label = { Text(DateFormats.number(number, language)) },
            colors = colors,
        )
    }
}
