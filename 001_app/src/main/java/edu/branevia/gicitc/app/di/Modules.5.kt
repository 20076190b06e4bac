package edu.branevia.gicitc.app.di

import edu.branevia.gicitc.app.data.auth.SessionManager
import edu.branevia.gicitc.app.data.device.DeviceRepository
import edu.branevia.gicitc.app.data.repo.AttendanceRepository
import edu.branevia.gicitc.app.data.repo.CheckInService
import edu.branevia.gicitc.app.data.repo.TeachingRepository
import edu.branevia.gicitc.app.data.repo.TimetableRepository
import edu.branevia.gicitc.app.data.settings.UserPreferences
import edu.branevia.gicitc.app.feature.attendance.CheckInArgs
import edu.branevia.gicitc.app.feature.attendance.CheckInViewModel
import edu.branevia.gicitc.app.feature.attendance.CourseAttendanceViewModel
import edu.branevia.gicitc.app.feature.teacher.TeachingReportViewModel
import edu.branevia.gicitc.app.feature.timetable.TimetableViewModel
import edu.branevia.gicitc.app.platform.LocationProvider
import kotlin.time.Clock
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/*
 * Factory functions that build the check-in, attendance, timetable and teaching-report view models from
 * their positional parameters and dependencies.
 */

/**
 * Every check-in input arrives as one CheckInArgs parameter, so callers pass a single object.
 * clockRepo is given the AttendanceRepository.
 */
private fun Scope.checkInViewModel(params: ParametersHolder): CheckInViewModel = CheckInViewModel(
    args       = params.component1<CheckInArgs>(),
    service    = get<CheckInService>(),
    location   = get<LocationProvider>(),
    clockRepo  = get<AttendanceRepository>(),
    deviceRepo = get<DeviceRepository>(),
)

private fun Scope.courseAttendanceViewModel(params: ParametersHolder): CourseAttendanceViewModel = CourseAttendanceViewModel(
    offeringId = params.component1<Long>(),
    repository = get<AttendanceRepository>(),
)

/**
 * Only the SessionManager is resolved when the view model is built. getMe is a lambda, so the
 * current user is read each time it is called, not fixed at creation. This view model takes no
 * parameters.
 */
private fun Scope.timetableViewModel(): TimetableViewModel {
    val session = get<SessionManager>()
    return TimetableViewModel(
        repository  = get<TimetableRepository>(),
        preferences = get<UserPreferences>(),
        clock       = get<Clock>(),
        getMe       = { session.getCurrentUser() },
    )
}

/**
 * teacherId is the only positional parameter. The session and clock come from the container.
 */
private fun Scope.teachingReportViewModel(params: ParametersHolder): TeachingReportViewModel = TeachingReportViewModel(
    teacherId      = params.component1<Long>(),
    repo           = get<TeachingRepository>(),
    sessionManager = get<SessionManager>(),
    clock          = get<Clock>(),
)
