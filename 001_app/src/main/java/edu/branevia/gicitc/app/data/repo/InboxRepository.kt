/*
 * Keeps a local database copy of announcements and notifications and exposes them as flows that
 * re-emit when their queries change. Each refresh fetches page 0, then in one transaction clears
 * the table, inserts that page and records the update time, so observers see either the old list
 * or the new one, never a partial one. Load-more calls append later pages without clearing.
 * Read-state changes go to the server first and then to the local row, while preferences pass
 * straight through to the API.
 */
package edu.branevia.gicitc.app.data.repo

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.coroutines.mapToOne
import app.cash.sqldelight.coroutines.mapToOneOrNull
import edu.branevia.gicitc.app.data.api.Announcement
import edu.branevia.gicitc.app.data.api.AppNotification
import edu.branevia.gicitc.app.data.api.GicitcApi
import edu.branevia.gicitc.app.data.api.NotificationPreference
import edu.branevia.gicitc.app.data.cache.CacheStore
import edu.branevia.gicitc.app.data.cache.Cached
import edu.branevia.gicitc.app.data.db.CacheQueries
import edu.branevia.gicitc.app.platform.ioDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map

/**
 * Announcements and notifications cached in SQLDelight and synced with the server.
 */
class InboxRepository(private val api: GicitcApi, private val cache: CacheStore) {
    /**
     * The getter reads cache.queries again on every access instead of holding one instance.
     */
    private val q: CacheQueries get() = cache.queries

    fun announcements(): Flow<Cached<List<Announcement>>> =
        cache.list(cache.payloads(q.selectAnnouncements()), KEY_ANNOUNCEMENTS, Announcement.serializer())

    /**
     * Returns true while the server reports more pages, so a caller would next ask
     * loadMoreAnnouncements for page 1.
     */
    suspend fun refreshAnnouncements(): Boolean {
        val first = api.announcements(page = 0, size = PAGE_SIZE)
        cache.database.transaction {
            q.deleteAnnouncements()
            // The ::insert reference resolves to the Announcement overload from the element type.
            first.content.forEach(::insert)
            cache.markUpdated(KEY_ANNOUNCEMENTS)
        }
        return !first.isLast
    }

    /**
     * Rows from this page are added next to the existing ones; nothing is deleted here.
     */
    suspend fun loadMoreAnnouncements(page: Int): Boolean {
        val next = api.announcements(page = page, size = PAGE_SIZE)
        cache.database.transaction { next.content.forEach(::insert) }
        return !next.isLast
    }

    fun announcement(id: Long): Flow<Announcement?> =
        q.selectAnnouncement(id).asFlow().mapToOneOrNull(ioDispatcher)
            .map { row -> row?.let { cache.decode(Announcement.serializer(), it) } }

    /**
     * The fetched item is written to the cache before it is returned, so a flow from
     * announcement(id) also sees it.
     */
    suspend fun refreshAnnouncement(id: Long): Announcement =
        api.announcement(id).also(::insert)

    private fun insert(a: Announcement) {
        q.insertAnnouncement(
            id = a.id,
            pinned = if (a.pinned) 1L else 0L,
            publishedAt = a.publishedAt.toEpochMilliseconds(),
            payload = cache.encode(Announcement.serializer(), a),
        )
    }

    fun notifications(): Flow<Cached<List<AppNotification>>> =
        combine(q.selectNotifications().asFlow().mapToList(ioDispatcher), cache.updatedAt(KEY_NOTIFICATIONS)) { rows, updated ->
            // Rows whose payload fails to decode are skipped; the read flag comes from the row.
            val items = rows.mapNotNull { row ->
                runCatching {
                    // The row's read column overrides the flag inside the payload, so
                    // markNotificationRead takes effect without rewriting the payload.
                    cache.decode(AppNotification.serializer(), row.payload).copy(read = row.read != 0L)
                }.getOrNull()
            }
            Cached(items, updated)
        }

    /**
     * The count query yields a Long, which is narrowed to Int here.
     */
    fun unreadCount(): Flow<Int> =
        q.countUnreadNotifications().asFlow().mapToOne(ioDispatcher).map { it.toInt() }

    suspend fun refreshNotifications(): Boolean {
        val first = api.notifications(page = 0, size = PAGE_SIZE)
        cache.database.transaction {
            q.deleteNotifications()
            first.content.forEach(::insert)
            cache.markUpdated(KEY_NOTIFICATIONS)
        }
        return !first.isLast
    }

    suspend fun loadMoreNotifications(page: Int): Boolean {
        val next = api.notifications(page = page, size = PAGE_SIZE)
        cache.database.transaction { next.content.forEach(::insert) }
        return !next.isLast
    }

    private fun insert(n: AppNotification) {
        q.insertNotification(
            id = n.id,
            createdAt = n.createdAt.toEpochMilliseconds(),
            read = if (n.read) 1L else 0L,
            payload = cache.encode(AppNotification.serializer(), n),
        )
    }

    /**
     * If the API call throws, the local update is skipped and the row stays unread.
     */
    suspend fun markRead(id: Long) { api.markRead(id); q.markNotificationRead(id) }
    suspend fun markAllRead() { api.markAllRead(); q.markAllNotificationsRead() }
    suspend fun preferences(): List<NotificationPreference> = api.notificationPreferences()
    suspend fun updatePreferences(preferences: List<NotificationPreference>): List<NotificationPreference> =
        api.updateNotificationPreferences(preferences)

    companion object {
        const val KEY_ANNOUNCEMENTS = "announcements"
        const val KEY_NOTIFICATIONS = "notifications"
        // Every paged request in this class uses this page size.
        const val PAGE_SIZE = 50
    }
}
