package edu.branevia.gicitc.app.data.cache

import app.cash.sqldelight.Query
import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.coroutines.mapToOneOrNull
import app.cash.sqldelight.db.SqlDriver

import edu.branevia.gicitc.app.data.api.AppJson
import edu.branevia.gicitc.app.data.db.CacheQueries
import edu.branevia.gicitc.app.data.db.GicitcDatabase
import edu.branevia.gicitc.app.platform.ioDispatcher

import kotlin.time.Clock
import kotlin.time.Instant

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer

/**
 * Offline read-through store. Each feature keeps one cache row (or one row per
 * entity) holding a serialized payload together with its refresh time.
 *
 * Payloads are serialized with [AppJson].
 */
class CacheStore(driver: SqlDriver, val clock: Clock) {
    val database = GicitcDatabase(driver)
    val queries: CacheQueries get() = database.cacheQueries

    /**
     * Every stamp comes from the injected clock, so a fixed clock yields repeatable times.
     */
    fun now(): Instant = clock.now()

    fun <T> encode(serializer: KSerializer<T>, value: T): String =
        AppJson.encodeToString(serializer, value)

    fun <T> decode(serializer: KSerializer<T>, payload: String): T =
        AppJson.decodeFromString(serializer, payload)

    /** Moment a feature's cache was last refreshed, or null if it never was. */
    fun updatedAt(key: String): Flow<Instant?> =
        queries.selectSyncState(key)
            .asFlow()
            .mapToOneOrNull(ioDispatcher)
            .map { it?.let(Instant::fromEpochMilliseconds) }

    /** Stamp the refresh time of [key] with the current instant. */
    fun markUpdated(key: String) {
        // Stored as epoch milliseconds, so precision below one millisecond is lost on the round
        // trip.
        queries.upsertSyncState(key, now().toEpochMilliseconds())
    }

    /**
     * Per-entity rows: each carries its own payload under [rows], decoded
     * individually (malformed rows dropped), and is re-emitted whenever the
     * refresh stamp of [key] changes.
     */
    fun <T : Any> list(
        rows: Flow<List<String>>,
        key: String,
        serializer: KSerializer<T>,
    ): Flow<Cached<List<T>>> =
        combine(rows, updatedAt(key)) { payloads, updated ->
            Cached(payloads.mapNotNull { decodeOrNull(serializer, it) }, updated)
        }

    /** A raw payload query as a flow of payload lists. */
    fun payloads(query: Query<String>): Flow<List<String>> =
        query.asFlow().mapToList(ioDispatcher)

    /**
     * The single blob stored under [key], with its refresh time; null if nothing
     * decodable is cached.
     */
    fun <T : Any> document(key: String, serializer: KSerializer<T>): Flow<Cached<T>?> =
        queries.selectDocument(key).asFlow().mapToOneOrNull(ioDispatcher).map { row ->
            row?.let {
                // An undecodable row emits null, the same as no row at all.
                decodeOrNull(serializer, it.payload)?.let { value ->
                    Cached(value, Instant.fromEpochMilliseconds(it.updatedAt))
                }
            }
        }

    /** A list stored as a single JSON array under [key]. Null if never cached. */
    fun <T : Any> documentList(key: String, serializer: KSerializer<T>): Flow<Cached<List<T>>?> =
        document(key, ListSerializer(serializer))

    /** Replace the document under [key] and stamp it as freshly refreshed. */
    fun <T> putDocument(key: String, serializer: KSerializer<T>, value: T) {
        // This stamps only the document row; it does not call markUpdated, so updatedAt(key) keeps
        // its previous value.
        queries.upsertDocument(key, encode(serializer, value), now().toEpochMilliseconds())
    }

    /** The document under [key] decoded on this call, or null if none is cached. */
    fun <T : Any> documentNow(key: String, serializer: KSerializer<T>): T? =
        queries.selectDocument(key).executeAsOneOrNull()?.payload?.let { decodeOrNull(serializer, it) }

    /**
     * Read-modify-write the document under [key] as one transaction. Returns the
     * value written.
     */
    fun <T : Any> editDocument(
        key: String,
        serializer: KSerializer<T>,
        transform: (T?) -> T,
    ): T = database.transactionWithResult {
        // A payload that fails to decode reaches transform as null, just like a missing row, so
        // the write replaces it instead of failing.
        val current = queries.selectDocument(key).executeAsOneOrNull()?.let { decodeOrNull(serializer, it.payload) }
        // transform runs inside the transaction; if it throws, the transaction rolls back and
        // nothing is written.
        val next = transform(current)
        queries.upsertDocument(key, encode(serializer, next), now().toEpochMilliseconds())
        next
    }

    /**
     * Rewrite the document under [key] in place via [transform]. The row's
     * refresh stamp is left untouched; nothing happens if no decodable document exists.
     */
    fun <T : Any> updateDocument(key: String, serializer: KSerializer<T>, transform: (T) -> T) {
        database.transaction {
            // Returning from the transaction lambda ends the block without writing; the
            // transaction still completes normally.
            val row = queries.selectDocument(key).executeAsOneOrNull() ?: return@transaction
            val value = decodeOrNull(serializer, row.payload) ?: return@transaction
            // Reusing the stored updatedAt keeps a local edit from counting as a refresh, so
            // staleness checks still see the last real refresh time.
            queries.upsertDocument(key, encode(serializer, transform(value)), row.updatedAt)
        }
    }

    /** Clears the user-scoped cached data. */
    fun clearUserData() {
        queries.clearUserData()
    }

    /** Clears the account-scoped cached data. */
    fun clearAccountData() {
        queries.clearAccountData()
    }

    /**
     * Any decode exception becomes null, so one malformed payload drops that item (or the
     * document) instead of failing the whole flow.
     */
    private fun <T> decodeOrNull(serializer: KSerializer<T>, payload: String): T? =
        runCatching { decode(serializer, payload) }.getOrNull()
}
