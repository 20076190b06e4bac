package edu.branevia.gicitc.app.feature.results

import edu.branevia.gicitc.app.data.api.ScoreLine

/** Scores for one course. */
data class CourseScores(
    val offeringId: Long,
    val courseCode: String,
    val courseTitle: String,
    val lines: List<ScoreLine>,
)
