package edu.branevia.gicitc.app.feature.teacher

import edu.branevia.gicitc.app.data.repo.TeacherRepository

/** List variant of [LiveSessionViewModel]. */
class LiveListViewModel(
    sessionId: Long,
    teacher: TeacherRepository,
) : LiveSessionViewModel(
    sessionId = sessionId,
    teacher = teacher,
)
