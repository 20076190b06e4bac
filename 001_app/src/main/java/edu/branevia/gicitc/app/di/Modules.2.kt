package edu.branevia.gicitc.app.di

import edu.branevia.gicitc.app.data.repo.CourseRepository
import edu.branevia.gicitc.app.data.repo.EventRepository
import edu.branevia.gicitc.app.data.repo.InboxRepository
import edu.branevia.gicitc.app.data.repo.ResultsRepository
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
}
