package edu.branevia.gicitc.app.di

import edu.branevia.gicitc.app.data.repo.CourseRepository
import edu.branevia.gicitc.app.data.repo.EventRepository
import edu.branevia.gicitc.app.data.repo.ExamProctorStore
import edu.branevia.gicitc.app.data.repo.ExamRepository
import edu.branevia.gicitc.app.data.repo.canProctorExams
import edu.branevia.gicitc.app.data.repo.InboxRepository
import edu.branevia.gicitc.app.data.repo.ResultsRepository
import edu.branevia.gicitc.app.data.repo.TeamPageRepository
import edu.branevia.gicitc.app.data.repo.TeamRepository
import edu.branevia.gicitc.app.data.repo.TimetableRepository
import org.koin.dsl.module

// Koin singletons that build the repositories and stores from the scope's
// registered API, cache, device and environment dependencies.
val sharedModule = module {
    // Each single is built on first lookup and then shared. Every get() resolves by the
    // constructor parameter's type, so a missing binding fails only when that instance is first
    // requested.
    single { CourseRepository(get(), get()) }

    single { EventRepository(get(), get()) }

    single { InboxRepository(get(), get()) }


    single { TeamRepository(get(), get()) }

    single { TeamPageRepository(get(), get()) }

    single { ExamProctorStore(get(), get()) }

    single {
        // canProctorExams runs only once, when ExamRepository is first requested. The flag stays
        // fixed for the life of this singleton, so later device or environment changes are not
        // seen.
        ExamRepository(
            get(),
            get(),
            get(),
            get(),
            // Whether this device and environment may proctor exams.
            canProctorExams(get(), get()),
            get(),
        )
    }
}
