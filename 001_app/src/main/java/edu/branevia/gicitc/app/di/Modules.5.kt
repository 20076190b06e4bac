package edu.branevia.gicitc.app.di

import edu.branevia.gicitc.app.data.auth.SessionManager
import edu.branevia.gicitc.app.feature.timetable.TimetableViewModel
import kotlin.time.Clock
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/*
 * Factory functions that build the check-in, attendance, timetable and teaching-report view models from
 * their positional parameters and dependencies.
 */

)
