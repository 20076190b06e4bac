/*
 * Builds one home screen state stream by merging repository flows, the session's user, a
 * preference flag and refresh status through nested combine steps, and starts refreshes that fetch
 * fresh data. Repository data flows into todayAndTeaching, content and overview, then into
 * contentAndOverview, and finally into state, which the UI collects. The view model itself holds
 * two inputs, liveQuizzes and myWeek, and it passes itself to every refresher. refresh runs a
 * public-only set of refreshers when no user is signed in and a larger set otherwise.
 */
package edu.branevia.gicitc.app.feature.home

import androidx.lifecycle.viewModelScope
import edu.branevia.gicitc.app.core.DateFormats
import edu.branevia.gicitc.app.core.runAllInParallel
import edu.branevia.gicitc.app.core.runSuspendCatching
import edu.branevia.gicitc.app.data.api.GicitcApi
import edu.branevia.gicitc.app.data.api.GroupWeek
import edu.branevia.gicitc.app.data.api.Holiday
import edu.branevia.gicitc.app.data.api.LiveQuiz
import edu.branevia.gicitc.app.data.api.MyResults
import edu.branevia.gicitc.app.data.api.TeachingSlot
import edu.branevia.gicitc.app.data.api.TimetableGroup
import edu.branevia.gicitc.app.data.api.TodayClass
import edu.branevia.gicitc.app.data.api.UserDto
import edu.branevia.gicitc.app.data.auth.SessionManager
import edu.branevia.gicitc.app.data.cache.Cached
import edu.branevia.gicitc.app.data.repo.AbsenceRepository
import edu.branevia.gicitc.app.data.repo.AttendanceRepository
import edu.branevia.gicitc.app.data.repo.CourseRepository
import edu.branevia.gicitc.app.data.repo.EventRepository
import edu.branevia.gicitc.app.data.repo.ExamRepository
import edu.branevia.gicitc.app.data.repo.InboxRepository
import edu.branevia.gicitc.app.data.repo.ResultsRepository
import edu.branevia.gicitc.app.data.repo.TeachingRepository
import edu.branevia.gicitc.app.data.repo.TimetableRepository
import edu.branevia.gicitc.app.data.settings.UserPreferences
import edu.branevia.gicitc.app.feature.timetable.mondayOf
import edu.branevia.gicitc.app.ui.common.CachedScreenViewModel
import kotlin.time.Clock
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate

/**
 * Home screen state: today's classes, the teaching timetable, pinned announcements, upcoming
 * events, recent materials, live quizzes and a results overview. Logged out, only public data
 * is refreshed.
 */
class HomeViewModel(
    internal val session: SessionManager,
    internal val attendance: AttendanceRepository,
    internal val inbox: InboxRepository,
    internal val events: EventRepository,
    internal val courses: CourseRepository,
    internal val api: GicitcApi,
    preferences: UserPreferences,
    internal val results: ResultsRepository,
    internal val absences: AbsenceRepository,
    internal val teaching: TeachingRepository,
    internal val timetable: TimetableRepository,
    internal val examRepository: ExamRepository,
) : CachedScreenViewModel() {

    /**
     * Starts as an empty list, so content can emit before any quiz data exists; it is cleared
     * again on every logged-out refresh.
     */
    internal val liveQuizzes = MutableStateFlow<List<LiveQuiz>>(emptyList())

    /** This week's timetable for the user's own classes. */
    internal val myWeek = MutableStateFlow<GroupWeek?>(null)

    /**
     * Feeds only the last combine, so a change of user re-emits state without recomputing content.
     */
    private val user: Flow<UserDto?> = SignedInUserFlow(session.state)

    /**
     * Bundling three sources into one Triple keeps content's combine at five inputs; nothing is
     * emitted until attendance today, the teaching timetable and holidays have each emitted once.
     */
    private val todayAndTeaching: Flow<Triple<Cached<List<TodayClass>>?, Cached<List<TeachingSlot>>?, Holiday?>> =
        combine(
            attendance.today(),
            attendance.teachingTimetable(),
            timetable.holidays(),
            TodayAndTeachingCombiner()::invoke,
        )

    /**
     * Runs again whenever any of the five sources emits, but only after every one of them has
     * emitted at least once.
     */
    private val content: Flow<HomeState> = combine(
        todayAndTeaching,
        inbox.announcements(),
        events.events(),
        courses.recentMaterials(),
        liveQuizzes,
    ) { triple, announcements, events, materials, live ->
        val (today, teaching, holiday) = triple
        // The time is read once per emission, so an event that ends while no source emits stays
        // listed until the next emission.
        val now = Clock.System.now()
        // A missing cache becomes an empty list. Teaching sorts by day, then start time. Pinned
        // and events keep the first three matches in cache order. updatedAt is the latest of three
        // timestamps: 10:00 today, 10:05 announcements and no events give 10:05, and all missing
        // gives null.
        HomeState(
            today = (today?.data ?: emptyList()).sortedBy { it.startsAt },
            holiday = holiday,
            teaching = (teaching?.data ?: emptyList()).sortedWith(compareBy({ it.dayOfWeek }, { it.startTime })),
            pinned = announcements?.data.orEmpty().filter { it.pinned }.take(3),
            events = events?.data.orEmpty().filter { it.endsAt > now }.take(3),
            materials = materials,
            liveQuizzes = live,
            updatedAt = listOfNotNull(today?.updatedAt, announcements?.updatedAt, events?.updatedAt).maxOrNull(),
        )
    }

    /**
     * The Triple holds results, then the pending absence count, then the unmarked lab count, in
     * that order.
     */
    private val overview: Flow<Triple<MyResults?, Int, Int>> = combine(
        results.results(),
        absences.pendingCount(),
        teaching.unmarkedLabs(),
        OverviewCombiner()::invoke,
    )

    private val contentAndOverview: Flow<HomeState> = combine(
        content,
        overview,
        myWeek,
        examRepository.myExams(),
        ContentAndOverviewCombiner()::invoke,
    )

    /**
     * Until upstream emits, collectors see HomeState(refreshing = true); upstream keeps running
     * for five seconds after the last subscriber leaves.
     */
    val state: StateFlow<HomeState> = combine(
        contentAndOverview,
        user,
        preferences.otherDeviceRegistered,
        refreshing,
        error,
        HomeStateCombiner()::invoke,
    ).stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        HomeState(refreshing = true),
    )

    init {
        // Seed the week card from the cache; a value already set by a refresh is kept.
        viewModelScope.launch {
            // A failed cache read gives null and leaves myWeek untouched; the null check keeps a
            // week a refresh has already set from being overwritten by older cached data.
            runSuspendCatching { timetable.cachedWeek(TimetableGroup.MY_CLASSES, thisMonday()) }
                .getOrNull()
                ?.let { cached -> if (myWeek.value == null) myWeek.value = cached.data }
        }
        refresh()
    }

    fun refresh() {
        launchRefresh {
            // Clearing the quizzes stops a previous user's live quizzes from staying on screen
            // after logout.
            if (session.currentUser == null) {
                // Logged out: only public data is fetched.
                liveQuizzes.value = emptyList()
                runAllInParallel(
                    RefreshPublicEvents(this)::invoke,
                    RefreshPublicAnnouncements(this)::invoke,
                )
            } else runAllInParallel(
                RefreshAttendanceToday(this)::invoke,
                RefreshTeachingTimetable(this)::invoke,
                RefreshHolidays(this)::invoke,
                RefreshAnnouncements(this)::invoke,
                RefreshEvents(this)::invoke,
                LiveQuizzesRefresher(this)::refresh,
                // Role-dependent: results and exams, or the teacher's counts and week.
                HomeRefresher(this)::refresh,
                // Course details are the only source of the recent materials.
                RefreshMyCourses(this)::invoke,
            )
        }
    }
}

/** The Monday of the current week, in the portal's time zone. */
internal fun thisMonday(): LocalDate = mondayOf(DateFormats.local(Clock.System.now()).date)
