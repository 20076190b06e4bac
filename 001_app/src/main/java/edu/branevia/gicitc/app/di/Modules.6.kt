package edu.branevia.gicitc.app.di

import edu.branevia.gicitc.app.feature.exams.ExamEventsViewModel
import edu.branevia.gicitc.app.feature.exams.ExamPaperViewModel
import edu.branevia.gicitc.app.feature.inbox.AnnouncementViewModel
import edu.branevia.gicitc.app.feature.teams.TeamBoardViewModel
import edu.branevia.gicitc.app.feature.teams.TeamPageViewModel
import edu.branevia.gicitc.app.feature.teams.TeamProjectViewModel
import edu.branevia.gicitc.app.feature.teams.TeamSetsViewModel
import edu.branevia.gicitc.app.platform.ProctorDevice
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * View-model factories: ids and other inputs come from the Koin parameters by position,
 * dependencies from the scope.
 */
private fun examPaperViewModel(scope: Scope, p: ParametersHolder) = ExamPaperViewModel(
    examId = p.component1<Long>(),
    repository = scope.get(),
    clock = scope.get(),
    proctor = scope.getOrNull<ProctorDevice>(),
)

private fun examEventsViewModel(scope: Scope, p: ParametersHolder) =
    ExamEventsViewModel(examId = p.component1<Long>(), repository = scope.get())

private fun teamSetsViewModel(scope: Scope, p: ParametersHolder) =
    TeamSetsViewModel(offeringId = p.component1<Long>(), repository = scope.get())

/**
 * Order is offeringId, then setId. Both are Long, so a swapped pair still resolves and loads the
 * wrong set.
 */
private fun teamBoardViewModel(scope: Scope, p: ParametersHolder) =
    TeamBoardViewModel(offeringId = p.component1<Long>(), setId = p.component2<Long>(), repository = scope.get())

private fun teamPageViewModel(scope: Scope, p: ParametersHolder) =
    TeamPageViewModel(teamId = p.component1<Long>(), repository = scope.get())

/**
 * teamId comes first and projectId second. Swapping them passes the type check unnoticed.
 */
private fun teamProjectViewModel(scope: Scope, p: ParametersHolder) =
    TeamProjectViewModel(teamId = p.component1<Long>(), projectId = p.component2<Long>(), repository = scope.get())

