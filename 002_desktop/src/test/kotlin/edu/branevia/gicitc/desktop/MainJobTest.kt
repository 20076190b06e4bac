/*
 * Checks that the main screen's tab set follows who is signed in. It reads MainViewModel for a
 * visitor, then a student, then a teacher, signing out between accounts on the same stub.
 */
package edu.branevia.gicitc.desktop

import edu.branevia.gicitc.app.data.auth.SessionManager
import edu.branevia.gicitc.app.ui.navigation.MainViewModel
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

class MainJobTest : JobTest() {
    @Test
    fun `the main screen's tab set follows who is signed in`() {
        startApp()
        // A visitor has no user: the scanner tab and account-only links ask to sign in.
        assertNull(koin.get<MainViewModel>().state.value.user)

        signIn(STUDENT, STUDENT_PASSWORD)
        // The user appears only after the session signs in, so the test waits for the student's
        // email.
        val student = awaitValue(koin.get<MainViewModel>().state) { it.user?.email == STUDENT }
        assertFalse(student.isTeacher(), "a student gets the scanner tab")
        // The unread badge is fetched at sign-in, before the inbox is ever opened.
        awaitValue(koin.get<MainViewModel>().state) { it.unread == 2 }

        // signOut suspends, so it runs under runBlocking before the teacher signs in.
        runBlocking { koin.get<SessionManager>().signOut() }
        signIn(TEACHER, TEACHER_PASSWORD)
        val teacher = awaitValue(koin.get<MainViewModel>().state) { it.user?.email == TEACHER }
        assertTrue(teacher.isTeacher(), "a teacher gets the sessions tab")
    }
}
