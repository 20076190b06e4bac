package edu.branevia.gicitc.app.feature.teams

/**
 * What the student did on the Make Teams board.
 */
sealed interface StudentTap {
    /** Pick a student up as the swap source. */
    data class Select(val userId: Long) : StudentTap

    /** Clear the pending source without swapping. */
    data object Deselect : StudentTap

    /** Swap [first] and [second]. */
    data class Swap(val first: Long, val second: Long) : StudentTap
}
