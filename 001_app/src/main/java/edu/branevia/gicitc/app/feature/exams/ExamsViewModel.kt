/*
 * Exposes the repository's exam list as a loadable state flow and asks the repository to reload it
 * on construction and on each refresh call.
 */
package edu.branevia.gicitc.app.feature.exams

import edu.branevia.gicitc.app.data.api.Exam
import edu.branevia.gicitc.app.data.repo.ExamRepository
import edu.branevia.gicitc.app.ui.common.CachedScreenViewModel
import edu.branevia.gicitc.app.ui.common.Loadable

import kotlinx.coroutines.flow.StateFlow

class ExamsViewModel(private val exams: ExamRepository) : CachedScreenViewModel() {

    val state: StateFlow<Loadable<List<Exam>>> = asLoadable(exams.myExams())

    /** Whether the repository reports that the user can proctor. */
    val canProctor: Boolean get() = exams.canProctor

    init {
        refresh()
    }

    /**
     * The list and detail screens reach this through their refresh and retry wrapper classes.
     */
    fun refresh() {
        launchRefresh { exams.refresh() }
    }
}
