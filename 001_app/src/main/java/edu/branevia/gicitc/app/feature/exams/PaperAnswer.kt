package edu.branevia.gicitc.app.feature.exams

/**
 * One answer as the student entered it.
 */
data class PaperAnswer(
    val selected: List<Int> = emptyList(),
    val text: String = "",
) {
    /**
     * Whitespace counts as empty: no selection with text "  " is blank, but selection [2] is not.
     */
    val blank: Boolean get() = selected.isEmpty() && text.isBlank()
}
