package edu.branevia.gicitc.app.ui.navigation

import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.toRoute
import edu.branevia.gicitc.app.feature.attendance.CheckInScreen
import edu.branevia.gicitc.app.feature.attendance.MyAttendanceScreen
import edu.branevia.gicitc.app.feature.attendance.MyAbsenceRequestsScreen
import edu.branevia.gicitc.app.feature.attendance.NewAbsenceRequestScreen
import edu.branevia.gicitc.app.feature.attendance.ScannerScreen

@Composable
fun MainScreen(onLogout: () -> Unit) {
    val navController = rememberNavController()

    // Screen changes below are staggered. The outgoing screen fades out within 90 ms, and the
    // incoming one starts after a 90 ms delay, so forward entry runs from 90 ms to 310 ms and
    // scales from 0.85 up to full size. Back navigation shrinks the leaving screen to 0.85 and
    // fades the returning one in with the same delay.
    Scaffold(
        bottomBar = {
            NavigationBar(containerColor = MaterialTheme.colorScheme.surfaceVariant) {
                // A tab is highlighted only when the current route passes isTopLevelTab and the
                // current destination is that tab's route. Any tab whose route is neither
                // HomeRoute nor TasksRoute is never shown as selected.
                tabItems.forEach { tab ->
                    val selected = currentRoute(navController)
                        ?.let { isTopLevelTab(it) } == true &&
                        when (tab.route) {
                            // hasRoute checks the destination's route type, not argument values,
                            // so any HomeRoute entry on top counts.
                            HomeRoute -> navController.currentBackStackEntry?.destination?.hasRoute<HomeRoute>() == true
                            TasksRoute -> navController.currentBackStackEntry?.destination?.hasRoute<TasksRoute>() == true
                            else -> false
                        }
                    NavigationBarItem(
                        selected = selected,
                        onClick = { navController.switchTab(tab.route) },
                        icon = { Icon(tab.icon, contentDescription = tab.label) },
                        label = { Text(tab.label) },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = LocalPortalColors.current.primary,
                            selectedTextColor = LocalPortalColors.current.primary,
                            indicatorColor = LocalPortalColors.current.primarySoft.copy(alpha = 0.2f),
                        ),
                    )
                }
            }
        },
    ) { innerPadding ->
        NavHost(
            navController = navController,
            startDestination = HomeRoute,
            modifier = Modifier.padding(innerPadding),
            sizeTransform = { SizeTransform(clip = false) },
            enterTransition = {
                fadeIn(tween(220, 90)) +
                        scaleIn(initialScale = 0.85f, animationSpec = tween(220, delayMillis = 90))
            },
            exitTransition = {
                fadeOut(tween(90))
            },
            popEnterTransition = {
                fadeIn(tween(220, delayMillis = 90))
            },
            popExitTransition = {
                fadeOut(tween(90)) +
                        scaleOut(targetScale = 0.85f, animationSpec = tween(90))
            },
        ) {
            // HomeRoute is the start destination and the only screen that receives onLogout.
            composable<HomeRoute> {
                HomeScreen(
                    onLogout = onLogout,
                    onNavigateMyCourses = { navController.navigate(MyCoursesRoute) },
                )
            }

            composable<TasksRoute> {
                TasksScreen(
                    onOpenReview = { itemId ->
                        navController.navigate(ReviewRoute(itemId = itemId))
                    },
                    onNavigateAttendance = {
                        navController.navigate(AttendanceStudentRoute)
                    },
                    onNavigateTeacherAbsences = {
                        navController.navigate(TeacherAbsenceRequestsRoute)
                    },
                )
            }
            // Both Home and the student attendance screen push this route without single-top, so
            // repeated visits stack separate copies.
            composable<MyCoursesRoute> {
                MyCoursesScreen(
                    onBack = { navController.popBackStack() },
                    onScanToken = { token -> navController.navigate(CheckInRoute(token = token, code = null)) },
                    onScanQr = { navController.navigate(ScannerRoute) },
                )
            }

            composable<AttendanceStudentRoute> {
                AttendanceStudentScreen(
                    onBack = { navController.popBackStack() },
                    onScanQr = { navController.navigate(ScannerRoute) },
                    onMyCourses = { navController.navigate(MyCoursesRoute) },
                    onMyAttendance = { navController.navigate(MyAttendanceRoute) },
                    onMyAbsences = { navController.navigate(MyAbsenceRequestsRoute) },
                )
            }

            composable<AttendanceStaffRoute> {
                AttendanceStaffScreen(
                    onBack = { navController.popBackStack() },
                    onShowSession = { id -> navController.navigate(SessionDisplayRoute(id)) },
                    onComplete = { id -> navController.navigate(AttendanceCompleteRoute(id)) },
                )
            }

            composable<TeacherAbsenceRequestsRoute> {
                TeacherAbsenceRequestsScreen(
                    onBack = { navController.popBackStack() },
                )
            }

            // Each scan result pushes CheckInRoute on top of the scanner, so Back from check-in
            // returns here.
            composable<ScannerRoute> {
                ScannerScreen(
                    onBack = { navController.popBackStack() },
                    onRegisterToken = { token ->
                        navController.navigate(CheckInRoute(token = token, code = null))
                    },
                    onRegisterCode = { code ->
                        navController.navigate(CheckInRoute(token = null, code = code))
                    },
                )
            }

            // The route object is rebuilt from the back-stack entry's arguments. The scanner
            // always sets exactly one of token or code, and the courses screen sends only a token,
            // so CheckInScreen must accept either one being null.
            composable<CheckInRoute> { backEntry ->
                val route: CheckInRoute = backEntry.toRoute()
                CheckInScreen(
                    token = route.token,
                    code = route.code,
                    onBack = { navController.popBackStack() },
                    // Both exits replace the check-in screen instead of stacking on top of it.
                    onScanQr = {
                        navController.navigate(ScannerRoute) {
                            // Inclusive pop removes the check-in entry itself, so Back from the
                            // next screen skips the finished check-in and lands on what was below
                            // it.
                            popUpTo<CheckInRoute> { inclusive = true }
                        }
                    },
                    onManualEntry = {
                        navController.navigate(DeviceRoute) {
                            popUpTo<CheckInRoute> { inclusive = true }
                        }
                    },
                )
            }

            composable<MyAttendanceRoute> {
                MyAttendanceScreen(
                    onBack = { navController.popBackStack() },
                    onCourseSelected = { courseId ->
                        navController.navigate(CourseAttendanceRoute(courseId))
                    },
                    onNavigateAbsenceRequest = {
                        navController.navigate(MyAbsenceRequestsRoute) {
                            // launchSingleTop only stops a duplicate when MyAbsenceRequestsRoute
                            // is already the top entry. From this screen it is not, so a new copy
                            // is pushed.
                            launchSingleTop = true
                        }
                    },
                )
            }
            composable<MyAbsenceRequestsRoute> {
                MyAbsenceRequestsScreen(
                    onBack = { navController.popBackStack() },
                    onNewRequest = {
                        navController.navigate(NewAbsenceRequestRoute) { launchSingleTop = true }
                    },
                )
            }
            composable<NewAbsenceRequestRoute> {
                NewAbsenceRequestScreen(onBack = { navController.popBackStack() })
            }

            composable<DeviceRoute> {
                DeviceScreen(onBack = { navController.popBackStack() })
            }
            composable<PendingSyncRoute> {
                PendingSyncScreen(onBack = { navController.popBackStack() })
            }
            composable<NotificationsRoute> {
                NotificationsScreen(
                    onBack = { navController.popBackStack() },
                    onSubscribePush = { navController.navigate(PushPermissionRoute) },
                )
            }
            composable<PushPermissionRoute> {
                PushPermissionScreen(onBack = { navController.popBackStack() })
            }
        }
    }
}
