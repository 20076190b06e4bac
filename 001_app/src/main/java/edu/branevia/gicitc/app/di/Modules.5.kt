package edu.branevia.gicitc.app.di

import edu.branevia.gicitc.app.data.auth.SessionManager
import edu.branevia.gicitc.app.data.repo.CourseRepository
import edu.branevia.gicitc.app.data.repo.DownloadRepository
import edu.branevia.gicitc.app.data.repo.EventRepository
import edu.branevia.gicitc.app.data.repo.TimetableRepository
import edu.branevia.gicitc.app.data.settings.UserPreferences
import edu.branevia.gicitc.app.feature.courses.ChapterViewModel
import edu.branevia.gicitc.app.feature.courses.CourseDetailViewModel
import edu.branevia.gicitc.app.feature.courses.DownloadControllerFactory
import edu.branevia.gicitc.app.feature.courses.OfflinePageViewModel
import edu.branevia.gicitc.app.feature.courses.PdfViewModel
import edu.branevia.gicitc.app.feature.courses.QuizViewModel
import edu.branevia.gicitc.app.feature.events.EventDetailViewModel
import edu.branevia.gicitc.app.feature.events.TicketViewModel
import edu.branevia.gicitc.app.feature.timetable.TimetableViewModel
import kotlin.time.Clock
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/*
 * Factory functions that build the course, chapter, quiz, PDF, event,
 * check-in, attendance, timetable and teaching-report view models from
 * their positional parameters and dependencies.
 */

private fun Scope.courseDetailViewModel(params: ParametersHolder): CourseDetailViewModel = CourseDetailViewModel(
    slug = params.component1<String>(),
    repository = get<CourseRepository>(),
    downloadControllerFactory = get<DownloadControllerFactory>(),
)

/**
 * The parameter order is fixed: slug first as a String, then the chapter number as an Int. Callers
 * must pass them in that order and with those types, or resolution fails.
 */
private fun Scope.chapterViewModel(params: ParametersHolder): ChapterViewModel = ChapterViewModel(
    slug = params.component1<String>(),
    chapterNumber = params.component2<Int>(),
    repository = get<CourseRepository>(),
    downloadControllerFactory = get<DownloadControllerFactory>(),
)

private fun Scope.quizViewModel(params: ParametersHolder): QuizViewModel = QuizViewModel(
    slug = params.component1<String>(),
    chapterNumber = params.component2<Int>(),
    repository = get<CourseRepository>(),
)

/**
 * PdfViewModel and OfflinePageViewModel use the same shape, with only a contentId String first.
 */
private fun Scope.pdfViewModel(params: ParametersHolder): PdfViewModel = PdfViewModel(
    contentId = params.component1<String>(),
    downloadRepository = get<DownloadRepository>(),
)

private fun Scope.offlinePageViewModel(params: ParametersHolder): OfflinePageViewModel = OfflinePageViewModel(
    contentId = params.component1<String>(),
    downloadRepository = get<DownloadRepository>(),
)

/**
 * The id must be passed as a Long. An Int argument is a different type and will not match.
 */
private fun Scope.eventDetailViewModel(params: ParametersHolder): EventDetailViewModel = EventDetailViewModel(
    eventId = params.component1<Long>(),
    repository = get<EventRepository>(),
    sessionManager = get<SessionManager>(),
)

private fun Scope.ticketViewModel(params: ParametersHolder): TicketViewModel = TicketViewModel(
    ticketId = params.component1<Long>(),
    repository = get<EventRepository>(),
)
