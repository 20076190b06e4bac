package edu.branevia.gicitc.app.data.repo

import edu.branevia.gicitc.app.data.api.ChangeTeamRequest
import edu.branevia.gicitc.app.data.api.CreateTeamsRequest
import edu.branevia.gicitc.app.data.api.GicitcApi
import edu.branevia.gicitc.app.data.api.MemberEditsRequest
import edu.branevia.gicitc.app.data.api.MoveStudentRequest
import edu.branevia.gicitc.app.data.api.MyTeamSet
import edu.branevia.gicitc.app.data.api.ProgressSettingsRequest
import edu.branevia.gicitc.app.data.api.SwapStudentsRequest
import edu.branevia.gicitc.app.data.api.TeamBoard
import edu.branevia.gicitc.app.data.api.TeamProfileRequest
import edu.branevia.gicitc.app.data.api.TeamRequest
import edu.branevia.gicitc.app.data.api.TeamRequestStatus
import edu.branevia.gicitc.app.data.api.TeamSetSummary
import edu.branevia.gicitc.app.data.api.TeamSplit
import edu.branevia.gicitc.app.data.api.UpdateTeamsRequest
import edu.branevia.gicitc.app.data.cache.CacheStore
import edu.branevia.gicitc.app.data.cache.Cached
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.datetime.LocalDate
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer

/**
 * The team cluster: a student's own teams (KEY_MINE) and the lecturer's
 * board data (set list per offering, board per set). Team change requests —
 * students ask, the lecturer approves or declines — are part of the same
 * concern and live here too.
 */
class TeamRepository(
    private val api: GicitcApi,
    private val cache: CacheStore,
) {
    /**
     * Whole-list serializers for writes. Reads go through documentList with the element
     * serializer.
     */
    private val myTeamsSerializer: KSerializer<List<MyTeamSet>> = ListSerializer(MyTeamSet.serializer())
    private val setsSerializer: KSerializer<List<TeamSetSummary>> = ListSerializer(TeamSetSummary.serializer())

    fun myTeams(): Flow<Cached<List<MyTeamSet>>?> =
        cache.documentList(KEY_MINE, MyTeamSet.serializer())

    suspend fun refreshMyTeams() {
        cache.putDocument(KEY_MINE, myTeamsSerializer, api.myTeams())
    }

    /** The lecturer's team sets for one offering. */
    fun sets(offeringId: Long): Flow<Cached<List<TeamSetSummary>>?> =
        cache.documentList(setsKey(offeringId), TeamSetSummary.serializer())

    suspend fun refreshSets(offeringId: Long) {
        cache.putDocument(setsKey(offeringId), setsSerializer, api.teamSets(offeringId))
    }

    fun board(offeringId: Long, setId: Long): Flow<Cached<TeamBoard>?> =
        cache.document(boardKey(offeringId, setId), TeamBoard.serializer())

    suspend fun refreshBoard(offeringId: Long, setId: Long) {
        // stored() also updates this set's row in the cached set list.
        api.teamBoard(offeringId, setId).stored()
    }

    // ---- Student ---------------------------------------------------------

    suspend fun requestChange(setId: Long, teamId: Long, message: String): TeamRequest {
        // The cache is touched only after the server accepts the request. If the call throws, the
        // cached state is left as it was.
        val request = api.requestTeamChange(setId, ChangeTeamRequest(teamId, message.trim()))
        updateMine(setId) { it.copy(myRequest = request) }
        return request
    }

    suspend fun cancelChange(setId: Long) {
        api.cancelTeamChange(setId)
        // A set with no request keeps a null myRequest. Only an existing request is marked
        // cancelled.
        updateMine(setId) { it.copy(myRequest = it.myRequest?.copy(status = TeamRequestStatus.CANCELLED)) }
    }

    /**
     * Rewrites only the entry whose setId matches. If no entry matches, the cached list is written
     * back unchanged.
     */
    private fun updateMine(setId: Long, transform: (MyTeamSet) -> MyTeamSet) {
        cache.updateDocument(KEY_MINE, myTeamsSerializer) { sets ->
            sets.map { if (it.setId == setId) transform(it) else it }
        }
    }

    // ---- Lecturer --------------------------------------------------------

    suspend fun create(offeringId: Long, title: String, split: TeamSplit, number: Int): TeamBoard {
        val board = api.createTeams(offeringId, CreateTeamsRequest(title.trim(), split, number)).stored()
        // A new set has no row in the cached list for stored() to patch, so the list is fetched
        // again. A failure here does not undo the returned board.
        refreshSetsQuietly(offeringId)
        return board
    }

    /**
     * The defaults keep the board's current flags, so callers pass only the flag they change. The
     * title is always resent unchanged.
     */
    suspend fun update(
        board: TeamBoard,
        published: Boolean = board.published,
        requestsOpen: Boolean = board.requestsOpen,
    ): TeamBoard =
        api.updateTeams(board.offeringId, board.setId, UpdateTeamsRequest(board.title, published, requestsOpen)).stored()

    suspend fun move(board: TeamBoard, studentUserId: Long, teamId: Long?): TeamBoard =
        api.moveStudent(board.offeringId, board.setId, MoveStudentRequest(studentUserId, teamId)).stored()

    suspend fun swap(board: TeamBoard, studentA: Long, studentB: Long): TeamBoard =
        api.swapStudents(board.offeringId, board.setId, SwapStudentsRequest(studentA, studentB)).stored()

    /** Asks the server to pick the set's representatives now. */
    suspend fun pickRepresentatives(board: TeamBoard): TeamBoard =
        api.pickRepresentatives(board.offeringId, board.setId).stored()

    /** Appoint a representative by hand. */
    suspend fun setRepresentative(board: TeamBoard, studentUserId: Long): TeamBoard =
        api.setRepresentative(board.offeringId, board.setId, studentUserId).stored()

    /**
     * A blank or whitespace-only note is sent as null rather than as an empty string.
     */
    suspend fun approve(board: TeamBoard, request: TeamRequest, note: String?): TeamBoard =
        api.approveTeamChange(board.offeringId, board.setId, request.id, note?.trim()?.takeIf { it.isNotEmpty() }).stored()

    suspend fun decline(board: TeamBoard, request: TeamRequest, note: String?): TeamBoard =
        api.declineTeamChange(board.offeringId, board.setId, request.id, note?.trim()?.takeIf { it.isNotEmpty() }).stored()

    /** Approve or decline a team profile request, then re-fetch the board. */
    suspend fun decideProfile(board: TeamBoard, request: TeamProfileRequest, approve: Boolean, note: String?): TeamBoard {
        // The decision must complete before the fetch below, so the stored board reflects it. The
        // decision call's own result is not used.
        val trimmed = note?.trim()?.takeIf { it.isNotEmpty() }
        if (approve) api.approveProfileRequest(board.offeringId, board.setId, request.id, trimmed)
        else api.declineProfileRequest(board.offeringId, board.setId, request.id, trimmed)
        return api.teamBoard(board.offeringId, board.setId).stored()
    }

    /** Turn the set's public pages on or off, then re-fetch the board. */
    suspend fun setPublicPages(board: TeamBoard, publicPages: Boolean): TeamBoard {
        api.setPublicPages(board.offeringId, board.setId, publicPages)
        return api.teamBoard(board.offeringId, board.setId).stored()
    }

    /** Save the member-edits day and time, then re-fetch the board. */
    suspend fun setMemberEdits(board: TeamBoard, day: LocalDate?, time: String): TeamBoard {
        api.setMemberEdits(board.offeringId, board.setId, MemberEditsRequest(day, time))
        return api.teamBoard(board.offeringId, board.setId).stored()
    }

    /** Save the progress settings (weekday and auto-release), then re-fetch the board. */
    suspend fun setProgressSettings(board: TeamBoard, weekday: Int?, autoRelease: Boolean): TeamBoard {
        api.saveProgressSettings(board.offeringId, board.setId, ProgressSettingsRequest(weekday, autoRelease))
        return api.teamBoard(board.offeringId, board.setId).stored()
    }

    suspend fun delete(board: TeamBoard) {
        api.deleteTeams(board.offeringId, board.setId)
        // Runs only after the server delete succeeds, so a failed delete keeps the set listed.
        cache.updateDocument(setsKey(board.offeringId), setsSerializer) { sets ->
            sets.filterNot { it.setId == board.setId }
        }
    }

    /**
     * Saves the board under its own key and patches its row in the set list, so both views agree
     * without a second fetch. For example, 30 students with 4 unassigned stores assigned 26.
     * A set not yet in the list is left out, because map only rewrites matching rows.
     */
    private fun TeamBoard.stored(): TeamBoard = also {
        cache.putDocument(boardKey(offeringId, setId), TeamBoard.serializer(), it)
        cache.updateDocument(setsKey(offeringId), setsSerializer) { sets ->
            sets.map { set ->
                if (set.setId != setId) set
                else set.copy(
                    title = title,
                    published = published,
                    requestsOpen = requestsOpen,
                    teamCount = teams.size,
                    assigned = studentCount - unassigned.size,
                    studentCount = studentCount,
                    pendingRequests = requests.size,
                )
            }
        }
    }

    /**
     * Best-effort list refresh after a board is already stored. Cancellation is rethrown so the
     * calling coroutine still stops. Any other failure is dropped, leaving the list as it was
     * until the next refresh.
     */
    private suspend fun refreshSetsQuietly(offeringId: Long) {
        try {
            refreshSets(offeringId)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // The board itself was saved; the list picks it up next refresh.
        }
    }

    companion object {
        /**
         * Board keys extend the set-list key. Offering 7, set 3 gives "teach.teams.7" for the list
         * and "teach.teams.7.3" for the board.
         */
        fun setsKey(offeringId: Long) = "$KEY_TEACH.$offeringId"
        fun boardKey(offeringId: Long, setId: Long) = "$KEY_TEACH.$offeringId.$setId"

        const val KEY_MINE = "me.teams"
        const val KEY_TEACH = "teach.teams"
    }
}
