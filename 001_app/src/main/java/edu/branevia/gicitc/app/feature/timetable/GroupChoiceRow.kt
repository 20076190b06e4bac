/*
 * Models the rows of a list that mixes term headers with choosable timetable groups.
 */
package edu.branevia.gicitc.app.feature.timetable

import edu.branevia.gicitc.app.data.api.TimetableGroup

sealed interface GroupChoiceRow {
  data class Header(val termId: Long, val termName: String) : GroupChoiceRow

  data class Choice(val group: TimetableGroup) : GroupChoiceRow
}
