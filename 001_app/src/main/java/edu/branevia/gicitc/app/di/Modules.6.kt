package edu.branevia.gicitc.app.di

import edu.branevia.gicitc.app.data.api.SessionDto
import edu.branevia.gicitc.app.feature.inbox.AnnouncementViewModel
import edu.branevia.gicitc.app.feature.more.PageViewModel
import edu.branevia.gicitc.app.feature.teacher.ClassNotesViewModel
import edu.branevia.gicitc.app.feature.teacher.LiveListViewModel
import edu.branevia.gicitc.app.feature.teacher.PrintedQrViewModel
import edu.branevia.gicitc.app.feature.teacher.QrDisplayViewModel
import edu.branevia.gicitc.app.feature.teacher.RollCallViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * View-model factories: ids and other inputs come from the Koin parameters by position,
 * dependencies from the scope.
 */
private fun rollCallViewModel(scope: Scope, p: ParametersHolder) =
    RollCallViewModel(sessionId = p.component1<Long>(), repository = scope.get())

/**
 * This screen takes the whole SessionDto rather than a session id, so the caller must pass the
 * object itself.
 */
private fun classNotesViewModel(scope: Scope, p: ParametersHolder) =
    ClassNotesViewModel(session = p.component1<SessionDto>(), repository = scope.get())

private fun qrDisplayViewModel(scope: Scope, p: ParametersHolder) =
    QrDisplayViewModel(sessionId = p.component1<Long>(), repository = scope.get())

/**
 * This one receives the api directly instead of a repository.
 */
private fun printedQrViewModel(scope: Scope, p: ParametersHolder) =
    PrintedQrViewModel(offeringId = p.component1<Long>(), api = scope.get())

private fun liveListViewModel(scope: Scope, p: ParametersHolder) =
    LiveListViewModel(sessionId = p.component1<Long>(), repository = scope.get())

private fun announcementViewModel(scope: Scope, p: ParametersHolder) =
    AnnouncementViewModel(id = p.component1<Long>(), repository = scope.get())

/**
 * The key here is a String slug. Passing a Long id fails when the parameter is read.
 */
private fun pageViewModel(scope: Scope, p: ParametersHolder) =
    PageViewModel(slug = p.component1<String>(), repository = scope.get())
