/*
 * Assembles the TeacherSessionsViewModel for Koin from six dependencies resolved by class from the
 * given scope: five repositories and a Clock. They are resolved one after another, so the first
 * one without a definition stops the build before the view model is constructed.
 */
package edu.branevia.gicitc.app.di

import edu.branevia.gicitc.app.data.repo.AbsenceRepository
import edu.branevia.gicitc.app.data.repo.CourseRepository
import edu.branevia.gicitc.app.data.repo.TeacherRepository
import edu.branevia.gicitc.app.data.repo.TeachingRepository
import edu.branevia.gicitc.app.data.repo.TimetableRepository
import edu.branevia.gicitc.app.feature.teacher.TeacherSessionsViewModel
import kotlin.time.Clock
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class TeacherSessionsViewModelFactory : (Scope, ParametersHolder) -> TeacherSessionsViewModel {
    override fun invoke(scope: Scope, parameterList: ParametersHolder): TeacherSessionsViewModel {
        val teacherRepo: TeacherRepository = scope.get(TeacherRepository::class)
        val courseRepo: CourseRepository = scope.get(CourseRepository::class)
        val absenceRepo: AbsenceRepository = scope.get(AbsenceRepository::class)
        val teachingRepo: TeachingRepository = scope.get(TeachingRepository::class)
        // The Clock also comes from the scope, so whichever Clock definition is bound there
        // supplies this view model's current time.
        val clock: Clock = scope.get(Clock::class)
        val timetableRepo: TimetableRepository = scope.get(TimetableRepository::class)
        return TeacherSessionsViewModel(teacherRepo, courseRepo, absenceRepo, teachingRepo, clock, timetableRepo)
    }
}
