/*
 * Declares the local cache database. Callers build it from a SqlDriver through the companion
 * invoke, then run queries through cacheQueries and transactions through the inherited Transacter
 * methods.
 */
package edu.branevia.gicitc.app.data.db

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import edu.branevia.gicitc.app.data.db.composeapp.newInstance
import edu.branevia.gicitc.app.data.db.composeapp.schema

/**
 * The local cache database.
 */
interface GicitcDatabase : Transacter {
    val cacheQueries: CacheQueries

    companion object {
        /**
         * Delegates to the newInstance extension, so GicitcDatabase(driver) reads like a
         * constructor call.
         */
        operator fun invoke(driver: SqlDriver): GicitcDatabase =
            GicitcDatabase::class.newInstance(driver)

        /**
         * Fetched again through the schema extension on every access; nothing is cached here.
         */
        val schema: SqlSchema<QueryResult.Value<Unit>>
            get() = GicitcDatabase::class.schema

        /**
         * Builds a new list on each call, holding fourteen table names in alphabetical order.
         */
        fun allTableNames(): List<String> = listOf(
            "announcement",
            "attendance_detail",
            "attendance_summary",
            "chapter",
            "course",
            "course_detail",
            "document",
            "download",
            "event",
            "event_detail",
            "my_course",
            "my_event",
            "notification",
            "sync_state",
        )
    }
}
