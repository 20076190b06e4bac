/*
 * Checks tapOnStudent, which takes the board, the currently selected student id or null, and the
 * tapped id, and returns the StudentTap to apply.
 */
package edu.branevia.gicitc.app

import edu.branevia.gicitc.app.data.api.Team
import edu.branevia.gicitc.app.data.api.TeamBoard
import edu.branevia.gicitc.app.data.api.TeamMember
import edu.branevia.gicitc.app.feature.teams.StudentTap
import edu.branevia.gicitc.app.feature.teams.tapOnStudent
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

/** The board's tap rules: select, deselect, move the selection within a team, swap across teams. */
class TeamRulesTest {
    /**
     * Two teams plus an unassigned pool give every case a student in the same group and one in
     * another.
     */
    private val board = TeamBoard(
        setId = 1,
        teams = listOf(
            Team(10, members = listOf(TeamMember(1), TeamMember(2))),
            Team(20, members = listOf(TeamMember(3))),
        ),
        unassigned = listOf(TeamMember(4), TeamMember(5)),
    )

    @Test
    fun `a first tap selects and a second tap on the same student deselects`() {
        assertEquals(StudentTap.Select(1), tapOnStudent(board, null, 1))
        assertEquals(StudentTap.Deselect, tapOnStudent(board, 1, 1))
    }

    @Test
    fun `a tap within the same team, or among the unassigned, moves the selection`() {
        assertEquals(StudentTap.Select(2), tapOnStudent(board, 1, 2))
        assertEquals(StudentTap.Select(5), tapOnStudent(board, 4, 5))
    }

    @Test
    fun `a tap on a student of another team, or an unassigned one, swaps the two`() {
        // Swap lists the selected student first and the tapped one second, whether the selection
        // is in a team or unassigned.
        assertEquals(StudentTap.Swap(1, 3), tapOnStudent(board, 1, 3))
        assertEquals(StudentTap.Swap(4, 3), tapOnStudent(board, 4, 3))
    }
}
