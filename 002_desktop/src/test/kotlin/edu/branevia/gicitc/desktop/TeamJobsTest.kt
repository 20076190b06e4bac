/*
 * Drives the team screens of a student and of a teacher against the portal's seed. In that seed,
 * set 61 of class 11 has teams 71, 72 and 73, and project 81 is opened under team 71. Actions
 * report through a notice flow and a busy flow. Each case waits for the notice, calls noticeShown,
 * and waits for busy to clear before the next action. The changed data is awaited separately in
 * state, since the list may refresh after the notice appears.
 */
package edu.branevia.gicitc.desktop

import edu.branevia.gicitc.app.data.api.CheckStatus
import edu.branevia.gicitc.app.data.api.TeamRequestStatus
import edu.branevia.gicitc.app.data.api.TeamSplit
import edu.branevia.gicitc.app.feature.teams.BoardDone
import edu.branevia.gicitc.app.feature.teams.MyTeamsViewModel
import edu.branevia.gicitc.app.feature.teams.PageDone
import edu.branevia.gicitc.app.feature.teams.TeachTeamsViewModel
import edu.branevia.gicitc.app.feature.teams.TeamBoardViewModel
import edu.branevia.gicitc.app.feature.teams.TeamPageViewModel
import edu.branevia.gicitc.app.feature.teams.TeamProjectViewModel
import edu.branevia.gicitc.app.feature.teams.TeamSetsViewModel
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.koin.core.parameter.parametersOf

/** The team jobs of a student and of a teacher, against the portal stand-in (seed: set 61 of class 11). */
class TeamJobsTest : JobTest() {

    // ---- student ----

    @Test
    fun `a student asks to change team with a message and cancels the request`() {
        startApp()
        signIn(STUDENT, STUDENT_PASSWORD)
        val vm = koin.get<MyTeamsViewModel>()
        // single throws unless exactly one set has id 61, so a duplicate entry fails as well.
        val set = awaitValue(vm.state) { !it.data.isNullOrEmpty() }.data!!.single { it.setId == 61L }
        assertEquals("Packet Pushers", set.myTeam?.name)
        var sent = false
        // Asks to move to team 72. The completion callback may run after the notice appears, so
        // sent is polled with eventually.
        vm.requestChange(61, 72, "I work with Rithy on the lab.") { sent = true }
        awaitValue(vm.notice) { it?.sent == true }
        eventually { sent }
        assertEquals(72L, awaitValue(vm.state) { s -> s.data!!.single { it.setId == 61L }.pendingRequest != null }.data!!.single { it.setId == 61L }.pendingRequest?.toTeamId)
        vm.noticeShown()
        // Waits for busy to clear, so the cancel is not asked while the change request still runs.
        awaitValue(vm.busy) { !it }
        vm.cancelRequest(61)
        awaitValue(vm.notice) { it?.cancelled == true }
        // The cancelled request stays visible as myRequest with status CANCELLED.
        awaitValue(vm.state) { s -> s.data!!.single { it.setId == 61L }.myRequest?.status == TeamRequestStatus.CANCELLED }
    }

    @Test
    fun `a member edits the about text, asks for a new name and cancels it`() {
        startApp()
        signIn(STUDENT, STUDENT_PASSWORD)
        val vm = koin.get<TeamPageViewModel> { parametersOf(71L) }
        awaitValue(vm.state) { it.data != null }
        // The text is saved trimmed; the wait expects it without leading or trailing spaces.
        vm.saveAbout("  We measure the campus Wi-Fi.  ") {}
        awaitValue(vm.notice) { it?.done == PageDone.SAVED }
        awaitValue(vm.state) { it.data?.about == "We measure the campus Wi-Fi." }
        vm.noticeShown()
        awaitValue(vm.busy) { !it }
        // Only the requested name is checked afterward; the other arguments are not asserted.
        vm.requestProfile("Packet Heroes", "", false, "A better name") {}
        awaitValue(vm.notice) { it?.done == PageDone.PROFILE_SENT }
        awaitValue(vm.state) { it.data?.pendingProfileRequest?.name == "Packet Heroes" }
        vm.noticeShown()
        awaitValue(vm.busy) { !it }
        vm.cancelProfile()
        awaitValue(vm.notice) { it?.done == PageDone.PROFILE_CANCELLED }
        awaitValue(vm.state) { it.data?.pendingProfileRequest == null }
    }

    @Test
    fun `a member edits the own part of a project and sees its released checks`() {
        startApp()
        signIn(STUDENT, STUDENT_PASSWORD)
        val vm = koin.get<TeamProjectViewModel> { parametersOf(71L, 81L) }
        // Checks and project data arrive through separate flows, and both must load before
        // editing.
        awaitValue(vm.checks) { it.isNotEmpty() }
        awaitValue(vm.state) { it.data != null }
        vm.saveAsMember("Signal strength in every building.", "https://git.example/pp/map", "https://pp.example") {}
        awaitValue(vm.notice) { it?.done == PageDone.SAVED }
        // Waits on demoUrl, the last saved field, then takes the same project from that state.
        val project = awaitValue(vm.state) { s -> s.data!!.projects.single { it.id == 81L }.demoUrl == "https://pp.example" }
            .data!!.projects.single { it.id == 81L }
        // The project records the member who saved it in editedBy.
        assertEquals("Sok Dara", project.editedBy)
    }

    // ---- teacher ----

    @Test
    fun `a teacher creates a set split by team size`() {
        startApp()
        signIn(TEACHER, TEACHER_PASSWORD)
        // The classes he teaches, as the classes area holds them.
        assertEquals(listOf(11L, 12L), awaitValue(koin.get<TeachTeamsViewModel>().state) { !it.data.isNullOrEmpty() }.data!!.map { it.offeringId })
        val vm = koin.get<TeamSetsViewModel> { parametersOf(12L) }
        awaitValue(vm.state) { !it.data.isNullOrEmpty() }
        var created: Long? = null
        // Team size 3 over the 4 students assigned gives 2 teams, as asserted below: 4 / 3 rounded
        // up is 2.
        vm.create("Study groups", TeamSplit.SIZE, 3) { created = it }
        // onCreated runs on the main thread after the list already shows the new set.
        eventually { created != null }
        val set = awaitValue(vm.state) { s -> s.data!!.any { it.title == "Study groups" } }.data!!.single { it.title == "Study groups" }
        assertEquals(set.setId, created)
        assertEquals(2, set.teamCount)
        assertEquals(4, set.assigned)
    }

    @Test
    fun `on the board a teacher moves one student and swaps two`() {
        startApp()
        signIn(TEACHER, TEACHER_PASSWORD)
        val vm = koin.get<TeamBoardViewModel> { parametersOf(11L, 61L) }
        val board = awaitValue(vm.state) { it.data != null }.data!!
        // single fails unless exactly one student is unassigned.
        val camille = board.unassigned.single()
        // The first tap selects the student, and moveSelected then moves that student to team 73.
        vm.tap(camille)
        assertEquals(camille.userId, vm.selected.value)
        vm.moveSelected(73)
        awaitValue(vm.notice) { it?.done == BoardDone.MOVED }
        vm.noticeShown()
        // The wait ends when team 73 has a member; the next line requires that member to be only
        // the moved student.
        val moved = awaitValue(vm.state) { s -> s.data!!.teams.single { it.id == 73L }.members.isNotEmpty() }.data!!
        assertEquals(listOf(camille.userId), moved.teams.single { it.id == 73L }.members.map { it.userId })
        // A change asked for while the last one still runs is dropped, as on screen.
        awaitValue(vm.busy) { !it }
        // With no one selected, tapping user 1 in team 71 and then user 5 in team 72 swaps the
        // two.
        vm.tap(moved.teams.single { it.id == 71L }.members.single { it.userId == 1L })
        vm.tap(moved.teams.single { it.id == 72L }.members.single { it.userId == 5L })
        awaitValue(vm.notice) { it?.done == BoardDone.SWAPPED }
        val swapped = awaitValue(vm.state) { it.data!!.teamOf(1)?.id == 72L }.data!!
        assertEquals(71L, swapped.teamOf(5)?.id)
    }

    @Test
    fun `a teacher approves one change request and declines another with a note`() {
        startApp()
        signIn(TEACHER, TEACHER_PASSWORD)
        val vm = koin.get<TeamBoardViewModel> { parametersOf(11L, 61L) }
        val requests = awaitValue(vm.state) { it.data != null }.data!!.requests
        // Approving request 41 with an empty note moves user 6 into team 71.
        vm.approve(requests.single { it.id == 41L }, "")
        awaitValue(vm.notice) { it?.done == BoardDone.APPROVED }
        vm.noticeShown()
        awaitValue(vm.state) { it.data!!.teamOf(6)?.id == 71L }
        awaitValue(vm.busy) { !it }
        vm.decline(requests.single { it.id == 42L }, "Router Rangers stays for the exchange students.")
        awaitValue(vm.notice) { it?.done == BoardDone.DECLINED }
        // Once both requests are handled, the open requests list is empty.
        awaitValue(vm.state) { it.data!!.requests.isEmpty() }
    }

    @Test
    fun `a teacher runs a progress check on a project and releases it`() {
        startApp()
        signIn(TEACHER, TEACHER_PASSWORD)
        val vm = koin.get<TeamProjectViewModel> { parametersOf(71L, 81L) }
        awaitValue(vm.state) { it.data != null }
        awaitValue(vm.checks) { it.isNotEmpty() }
        // checkNow queues a new check, which then heads the list, making two.
        vm.checkNow()
        awaitValue(vm.notice) { it?.done == PageDone.CHECK_QUEUED }
        vm.noticeShown()
        val queued = awaitValue(vm.checks) { it.size == 2 }.first()
        // The stand-in's checker has run once a moment has passed.
        Thread.sleep(2_100)
        // refresh reads the checks again; the queued check keeps its id when it turns DONE.
        vm.refresh()
        val done = awaitValue(vm.checks) { it.first().status == CheckStatus.DONE }.first()
        assertEquals(queued.id, done.id)
        vm.release(done)
        awaitValue(vm.notice) { it?.done == PageDone.RELEASED }
        awaitValue(vm.checks) { it.first().released }
    }
}
