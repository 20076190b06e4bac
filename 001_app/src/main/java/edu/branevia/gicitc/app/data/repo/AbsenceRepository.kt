package edu.branevia.gicitc.app.data.repo

import edu.branevia.gicitc.app.data.api.AbsenceRequest
import edu.branevia.gicitc.app.data.api.AbsenceRequestStatus
import edu.branevia.gicitc.app.data.api.GicitcApi
import edu.branevia.gicitc.app.data.api.NewAbsenceRequest
import edu.branevia.gicitc.app.data.api.PendingCount
import edu.branevia.gicitc.app.data.api.RequestableSessions
import edu.branevia.gicitc.app.data.cache.CacheStore
import edu.branevia.gicitc.app.data.cache.Cached
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import java.util.concurrent.CancellationException

/**
 * Repository for the absence-request workflow — both the
 * student side ("my requests", skip a session with a reason) and the
 * approver side ("requests to decide").
 * Callers observe the cache and trigger [request]/[withdraw]/[approve]/
 * [reject]; the server's responses are applied to the cache
 * so every screen observing these documents updates live.
 */
class AbsenceRepository(
    private val api: GicitcApi,
    private val cache: CacheStore,
) {
    private val listSerializer = ListSerializer(AbsenceRequest.serializer())

    // --- Student: my requests -------------------------------------------

    /** The caller's absence requests, as cached. */
    fun myRequests(): Flow<Cached<List<AbsenceRequest>>?> =
        cache.documentList(KEY_MINE, AbsenceRequest.serializer())

    /** Refresh the current user's absence requests from the server. */
    suspend fun refreshMyRequests() {
        cache.putDocument(KEY_MINE, listSerializer, api.myAbsenceRequests())
    }

    /** The caller's requestable sessions. */
    suspend fun requestableSessions(): RequestableSessions = api.requestableSessions()

    /** Submit a request covering [sessionIds] with a [reason]; prepended to the cached list. */
    suspend fun request(sessionIds: List<Long>, reason: String): List<AbsenceRequest> {
        // Duplicate session ids are dropped and the reason is trimmed before sending.
        val created = api.requestAbsence(NewAbsenceRequest(sessionIds.distinct(), reason.trim()))
        val ids = created.map { it.id }.toSet()
        // New rows go first. Any cached row with the same id is dropped, so a row the server
        // returns again is not listed twice.
        cache.updateDocument(KEY_MINE, listSerializer) { current ->
            created + current.filterNot { it.id in ids }
        }
        return created
    }

    /** Withdraw a request; removed from the cached list once the server has accepted it. */
    suspend fun withdraw(request: AbsenceRequest) {
        // The server call comes first; if it throws, the cached list is left untouched.
        api.withdrawAbsenceRequest(request.id)
        cache.updateDocument(KEY_MINE, listSerializer) { current ->
            current.filterNot { it.id == request.id }
        }
    }

    // --- Approver: requests to decide -----------------------------------

    /** The requests an approver may act on, under [filter]. */
    fun toDecide(filter: DecisionFilter): Flow<Cached<List<AbsenceRequest>>?> =
        cache.documentList(filter.key, AbsenceRequest.serializer())

    /** Refresh the requests an approver may act on, under [filter]. */
    suspend fun refreshToDecide(filter: DecisionFilter) {
        // When the filter is not pending-only, no status is sent.
        val status = if (filter.pendingOnly) AbsenceRequestStatus.PENDING else null
        cache.putDocument(
            filter.key,
            listSerializer,
            api.absenceRequestsToDecide(status, filter.all),
        )
    }

    /** Emits the cached pending count, or null when nothing is cached yet. */
    fun pendingCount(): Flow<Int?> =
        cache.document(KEY_PENDING_COUNT, PendingCount.serializer()).map { it?.data?.count }

    /** Refresh the pending-approvals count, for the badge. */
    suspend fun refreshPendingCount() {
        cache.putDocument(KEY_PENDING_COUNT, PendingCount.serializer(), api.pendingAbsenceRequestCount())
    }

    /** Approve a pending request; the decided row patches the cached inbox and the badge is updated. */
    suspend fun approve(request: AbsenceRequest): AbsenceRequest {
        val decided = api.approveAbsenceRequest(request.id)
        return decided(decided)
    }

    /** Reject a pending request; the decided row patches the cached inbox and the badge is updated. */
    suspend fun reject(request: AbsenceRequest, reason: String): AbsenceRequest {
        val decided = api.rejectAbsenceRequest(request.id, reason.trim())
        return decided(decided)
    }

    /**
     * The server's version of a decided request is the source of truth:
     * substitute it in every cached decision-inbox view, then reconcile the
     * badge with a fresh count, falling back to decrementing the cached count
     * when the refresh fails.
     */
    private suspend fun decided(decided: AbsenceRequest): AbsenceRequest {
        // Every decision-inbox view is stored under its own key beginning
        // "teach.absence-requests.", so all of them are patched. The dot after the prefix keeps
        // KEY_PENDING_COUNT, which goes on with a dash, out of the matched keys.
        val keys = cache.queries.selectDocumentKeys("$KEY_TO_DECIDE.%").executeAsList()
        for (key in keys) {
            // Only the row with the decided id is swapped in place; order is kept, and a view that
            // lacks the row is left unchanged.
            cache.updateDocument(key, listSerializer) { current ->
                current.map { if (it.id == decided.id) decided else it }
            }
        }
        try {
            refreshPendingCount()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            cache.updateDocument(KEY_PENDING_COUNT, PendingCount.serializer()) {
                // This is the fallback when the refresh fails: one decision lowers the cached
                // count by one, never below zero (3 becomes 2, 0 stays 0).
                PendingCount((it.count - 1).coerceAtLeast(0))
            }
        }
        return decided
    }

    companion object {
        const val KEY_MINE = "me.absence-requests"

        /** Prefix of the decision-inbox cache keys. */
        const val KEY_TO_DECIDE = "teach.absence-requests"

        /** Cache key of the pending-approvals count. */
        const val KEY_PENDING_COUNT = "teach.absence-requests-pending"
    }
}
