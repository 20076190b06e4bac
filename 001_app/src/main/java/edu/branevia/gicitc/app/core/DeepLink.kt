package edu.branevia.gicitc.app.core

/**
 * where to go when the user taps a notification. Lets notification taps open a specific screen inside
 * the signed-in shell.
 */
sealed interface DeepLink {
    /**
     * Sealed, so a `when` over DeepLink with no else branch stops compiling when a case is added
     * here, pointing at every handler that must change.
     */
    data class Event(val id: Long) : DeepLink                                 // EventDetail
    data class Course(val slug: String, val chapterFolder: String? = null) : DeepLink // a course page, optionally with one chapter open
    data class Announcement(val id: Long) : DeepLink                          // What's New → Updates tab → expand this item
    data class CheckIn(val token: String) : DeepLink                          // QR check-in capture (attendance token)

    // Course Attendance: tapping a course-attendance notification opens the matching screen.
    data object MyAttendance : DeepLink                                       // student's Course Attendance screen
    /**
     * Keyed by offering id, unlike Course, which is keyed by slug.
     */
    data class CourseAttendance(val offeringId: Long) : DeepLink              // open the offering's Course Attendance section on its Course page
    /**
     * Targets with no argument are data objects: one instance each, equal only to itself, with
     * toString giving just the name, e.g. "TeacherSessions".
     */
    data object TeacherSessions : DeepLink                                    // teacher's sessions screen
    data object MyAbsenceRequests : DeepLink                                  // student's absence-request list
    data object AbsenceDecisions : DeepLink                                   // teacher reviewing absence requests (pending queue)

    // Group work: tapping a group/team notification opens the page that changed.
    data object MyResults : DeepLink                                          // My results (marks / baseline / group published)
    data class MyTeamSet(val setId: Long) : DeepLink                          // a student team set's page
    data object MyExams : DeepLink                                            // a student's exams (written + comprehensive); a comprehensive result lives here

    // Group work teacher surfaces
    data class TeamBoard(val offeringId: Long, val setId: Long?) : DeepLink   // teacher Student teams board (null setId → pick a set)
    data class TeamPage(val teamId: Long) : DeepLink                          // a group's Team page (tasks / attendance / marks / project / only-yours personal tab)
    data class TeamProject(val teamId: Long, val projectId: Long) : DeepLink  // a group's project view

    // Group work personal timetable: month view titled "My timetable" (my enrolled courses' class slots).
    data object GroupTimetable : DeepLink                                     // month view rendered as "My timetable"

    /**
     * Data-class equality compares the flag, so Inbox(true) and Inbox(false) are distinct targets.
     */
    data class Inbox(val notifications: Boolean) : DeepLink                   // What's New - Notifications sub-filter
    data object Resources : DeepLink                                          // the library browser

    // Tapping a live-quiz push opens the Live Quiz screen — the student's non-empty live activities.
    data class LiveQuiz(val id: Long) : DeepLink                              // Student → Assessment → Live Quiz
    data object AdminFeedback : DeepLink                                      // the dept-admin Feedback inbox
    /**
     * The url is kept exactly as given; nothing here parses or checks it.
     */
    data class Web(val url: String) : DeepLink
}
