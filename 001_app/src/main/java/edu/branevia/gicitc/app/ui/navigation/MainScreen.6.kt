package edu.branevia.gicitc.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import edu.branevia.gicitc.app.data.repo.DownloadRepository
import edu.branevia.gicitc.app.feature.courses.ChapterScreen
import edu.branevia.gicitc.app.feature.courses.CourseDetailScreen
import edu.branevia.gicitc.app.feature.courses.CourseListScreen
import edu.branevia.gicitc.app.feature.courses.QuizScreen

@Composable
internal fun courseListDestination(
    nav: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    CourseListScreen(
        onCourseSelected = remember(nav) { { slug: String -> nav.navigate(CourseDetailRoute(slug)) } },
        onDownloads = remember(nav) { { nav.navigate(DownloadsRoute) } },
    )
}

@Composable
internal fun courseDetailDestination(
    nav: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // The typed route is decoded from this back stack entry's arguments, so slug and chapterFolder
    // are the values passed to CourseDetailRoute.
    val route = entry.toRoute<CourseDetailRoute>()
    // Callbacks are remembered so recomposition hands the screen the same lambda instances. Those
    // built from the route also key on it, so they never navigate with an earlier slug.
    CourseDetailScreen(
        slug = route.slug,
        chapterFolder = route.chapterFolder,
        onBack = remember(nav) { nav::navigateUp },
        onChapterSelected = remember(nav, route) {
            { number: Int -> nav.navigate(ChapterRoute(route.slug, number)) }
        },
        onAttendance = remember(nav) { { id: Long -> nav.navigate(CourseAttendanceRoute(id)) } },
        onViewMaterial = remember(nav) { { path: String -> nav.navigate(PdfRoute(path)) } },
    )
}

@Composable
internal fun chapterDestination(
    nav: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    val route = entry.toRoute<ChapterRoute>()
    // onQuiz keys on route too, since it carries both slug and number into QuizRoute.
    ChapterScreen(
        slug = route.slug,
        number = route.number,
        onBack = remember(nav) { nav::navigateUp },
        onQuiz = remember(nav, route) {
            { nav.navigate(QuizRoute(route.slug, route.number)) }
        },
        onPdf = remember(nav) { { path: String -> nav.navigate(PdfRoute(path)) } },
        onOfflinePage = remember(nav) {
            { filePath: String -> nav.navigate(OfflinePageRoute(filePath)) }
        },
    )
}

@Composable
internal fun quizDestination(
    nav: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    val route = entry.toRoute<QuizRoute>()
    QuizScreen(
        slug = route.slug,
        number = route.number,
        onBack = remember(nav) { nav::navigateUp },
    )
}

/**
 * Opens a download in the viewer matching its type: saved pages open as an offline page,
 * everything else opens in the PDF viewer.
 */
private fun NavHostController.openDownloadItem(item: String) {
    // The path string is passed on unchanged. Only DownloadRepository.isPage chooses the
    // destination.
    if (DownloadRepository.isPage(item)) navigate(OfflinePageRoute(item)) else navigate(PdfRoute(item))
}
