package edu.branevia.gicitc.app.feature.timetable

import edu.branevia.gicitc.app.data.api.TimetableGroup

/**
 * Builds the picker rows for the group selector.
 *
 * The user's own groups are pinned to the top. Every other group is rendered under a small
 * per-term section header, so groups with the same label from different terms can be told apart.
 */
object GroupChoices {

    /**
     * @param choices full dropdown options, each carrying its own [TimetableGroup.termName].
     *
     * A term gets no header when none of its groups has a non-blank term name.
     */
    fun rows(choices: List<TimetableGroup>): List<GroupChoiceRow> {
        // The user's own groups keep their input order and are placed before every section header.
        val mine = choices.filter { it.isMine }
        val others = choices.filterNot { it.isMine }
        return buildList {
            mine.forEach { add(GroupChoiceRow.Choice(it)) }
            // groupBy keeps the order in which each term first appears, and the input order within
            // each term, even when a term's groups are not adjacent.
            others.groupBy { it.termId }.forEach { (id, inTerm) ->
                val term = inTerm.firstNotNullOfOrNull { it.termName.takeIf(String::isNotBlank) }
                if (term != null) add(GroupChoiceRow.Header(id, term))
                inTerm.forEach { add(GroupChoiceRow.Choice(it)) }
            }
        }
    }

    /**
     * Strips a trailing term qualifier (" · term") from a dropdown [label] when that term's
     * per-term section header is already shown above it, so the row isn't redundant.
     */
    fun withoutTerm(label: String, termName: String): String {
        if (termName.isBlank()) return label
        val qualifier = " · $termName"
        // A label equal to the bare qualifier is kept, so stripping never leaves an empty label.
        // Example: "G1 · Term 2" becomes "G1".
        return if (label.endsWith(qualifier) && label.length > qualifier.length) {
            label.removeSuffix(qualifier)
        } else {
            label
        }
    }
}
