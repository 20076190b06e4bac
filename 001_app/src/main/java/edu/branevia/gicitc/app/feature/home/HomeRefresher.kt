/*
 * Chooses which home data to reload from the current session user and hands each reload to
 * runAllInParallel as its own block. Each block writes into state held by the given HomeViewModel,
 * so the refresher keeps none itself.
 */
package edu.branevia.gicitc.app.feature.home

import edu.branevia.gicitc.app.core.DateFormats
import edu.branevia.gicitc.app.core.runAllInParallel
import edu.branevia.gicitc.app.data.api.TimetableGroup
import edu.branevia.gicitc.app.data.auth.isTeacher
import java.util.concurrent.CancellationException
import kotlin.time.Clock

/**
 * Refreshes the role-dependent home data in parallel: for teachers the
 * pending absences count, the unmarked labs and this week's classes;
 * otherwise the results and the exams. Cancellation rethrows; other
 * failures of the refresh are swallowed.
 */
internal class HomeRefresher(private val model: HomeViewModel) {

    suspend fun refresh() {
        try {
            val user = model.session.currentUser
            // A null user takes the else branch, the same as a non-teacher.
            if (user != null && user.isTeacher) {
                runAllInParallel(
                    {
                        model.absences.refreshPendingCount()
                    },
                    {
                        model.teaching.refreshUnmarkedLabs()
                    },
                    {
                        // Failures of the week load are caught inside this block, so myWeek keeps
                        // its previous value and the error never reaches runAllInParallel.
                        try {
                            val today = DateFormats.local(Clock.System.now()).date
                            model.myWeek.value = model.timetable
                                .loadWeek(TimetableGroup.MY_CLASSES, thisMonday(), today)
                                .data
                        } catch (ce: CancellationException) {
                            // Cancellation is rethrown before the broad Exception catch, which
                            // would otherwise swallow it and break coroutine cancellation.
                            throw ce
                        } catch (_: Exception) {
                        }
                    },
                )
            } else {
                runAllInParallel(
                    {
                        // Unlike the exams block, a failure here is not caught locally and reaches
                        // the outer catch.
                        model.results.refresh()
                    },
                    {
                        try {
                            model.examRepository.refresh()
                        } catch (ce: CancellationException) {
                            throw ce
                        } catch (_: Exception) {
                        }
                    },
                )
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (_: Exception) {
        }
    }
}
