package edu.branevia.gicitc.app.ui.navigation

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import edu.branevia.gicitc.app.feature.exams.ExamDetailScreen
import edu.branevia.gicitc.app.feature.exams.ExamEventsScreen
import edu.branevia.gicitc.app.feature.exams.ExamPaperScreen
import edu.branevia.gicitc.app.feature.exams.ExamsScreen
import edu.branevia.gicitc.app.feature.teams.MyTeamSetScreen
import edu.branevia.gicitc.app.feature.teams.MyTeamsScreen

// -------------------- Teams --------------------
private fun NavGraphBuilder.myTeamsDestination(nav: NavHostController) {
    // Choosing a set pushes its screen above this list, and back returns here.
    composable<MyTeamsRoute> {
        MyTeamsScreen(nav::popBackStack) { nav.navigate(MyTeamSetRoute(it)) }
    }
}

// -------------------- Exams --------------------
private fun NavGraphBuilder.examsDestination(nav: NavHostController) {
    composable<ExamsRoute> {
        // launchSingleTop stops a repeated tap on an exam from pushing a second copy of a detail
        // screen that is already on top of the stack.
        ExamsScreen(
            action = nav::popBackStack,
            onExamSelected = { nav.navigate(ExamDetailRoute(it)) { launchSingleTop = true } },
        )
    }
}

private fun NavGraphBuilder.examDetailDestination(nav: NavHostController) {
    // The exam id is read from this entry's own typed route, so each stacked detail entry shows
    // the exam it was opened with.
    composable<ExamDetailRoute> { backStackEntry ->
        val examId = backStackEntry.toRoute<ExamDetailRoute>().examId
        // Paper and events are also opened single-top, so a double tap adds only one copy of
        // either screen.
        ExamDetailScreen(
            examId = examId,
            onBack = nav::popBackStack,
            onOpenPaper = { nav.navigate(ExamPaperRoute(it)) { launchSingleTop = true } },
            onOpenEvents = { nav.navigate(ExamEventsRoute(it)) { launchSingleTop = true } },
        )
    }
}

private fun NavGraphBuilder.examEventsDestination(nav: NavHostController) {
    composable<ExamEventsRoute> { backStackEntry ->
        val examId = backStackEntry.toRoute<ExamEventsRoute>().examId
        ExamEventsScreen(
            examId = examId,
            onBack = nav::popBackStack
        )
    }
}

private fun NavGraphBuilder.examPaperDestination(nav: NavHostController) {
    composable<ExamPaperRoute> { backStackEntry ->
        val examId = backStackEntry.toRoute<ExamPaperRoute>().examId
        ExamPaperScreen(
            examId = examId,
            onBack = nav::popBackStack
        )
    }
}

private fun NavGraphBuilder.myTeamSetDestination(nav: NavHostController) {
    composable<MyTeamSetRoute> { backStackEntry ->
        val setId = backStackEntry.toRoute<MyTeamSetRoute>().setId
        MyTeamSetScreen(
            setId = setId,
            onBack = nav::popBackStack,
            onOpenTeam = { nav.navigate(TeamPageRoute(it)) },
        )
    }
}
