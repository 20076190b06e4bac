package edu.branevia.gicitc.app.feature.home

import edu.branevia.gicitc.app.data.api.Announcement
import edu.branevia.gicitc.app.data.api.EventSummary
import edu.branevia.gicitc.app.data.api.Exam
import edu.branevia.gicitc.app.data.api.Holiday
import edu.branevia.gicitc.app.data.api.LiveQuiz
import edu.branevia.gicitc.app.data.api.MyResults
import edu.branevia.gicitc.app.data.api.TeachingSlot
import edu.branevia.gicitc.app.data.api.TodayClass
import edu.branevia.gicitc.app.data.api.UiError
import edu.branevia.gicitc.app.data.api.UserDto
import edu.branevia.gicitc.app.data.repo.RecentMaterial
import kotlin.time.Instant

/**
 * Everything the Home screen renders.
 */
data class HomeState(
    val user: UserDto? = null,
    val today: List<TodayClass> = emptyList(),
    val holiday: Holiday? = null,
    val teaching: List<TeachingSlot> = emptyList(),
    /**
     * This week's extra classes — null while not known.
     */
    val weekExtras: List<ExtraClass>? = null,
    val liveQuizzes: List<LiveQuiz> = emptyList(),
    val exams: List<Exam> = emptyList(),
    val pinned: List<Announcement> = emptyList(),
    val events: List<EventSummary> = emptyList(),
    /** Recent materials. */
    val materials: List<RecentMaterial> = emptyList(),
    val otherDeviceRegistered: Boolean = false,
    val results: MyResults? = null,
    val pendingRequests: Int = 0,
    val labsWaiting: Int = 0,
    val updatedAt: Instant? = null,
    val refreshing: Boolean = false,
    /** Error to show, if any. */
    val error: UiError? = null,
)
