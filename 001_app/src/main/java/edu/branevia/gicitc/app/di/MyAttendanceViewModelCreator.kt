/*
 * Creates a MyAttendanceViewModel for Koin, looking up its attendance dependency in the scope; the
 * parameters holder passed in is ignored.
 */
package edu.branevia.gicitc.app.di

import edu.branevia.gicitc.app.feature.attendance.MyAttendanceViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

class MyAttendanceViewModelCreator : (Scope, ParametersHolder) -> MyAttendanceViewModel {
    override fun invoke(scope: Scope, parameters: ParametersHolder): MyAttendanceViewModel = MyAttendanceViewModel(
        attendance = scope.get(),
    )
}
