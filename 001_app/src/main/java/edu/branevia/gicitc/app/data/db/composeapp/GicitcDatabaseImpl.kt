/*
 * Builds the cache database over a SqlDriver. The two KClass extensions give callers the schema
 * and a constructor. GicitcDatabaseImpl binds CacheQueries to the same driver it gives its
 * transacter, and Schema creates every table in one pass. Most tables keep the server's object as
 * payload text beside only the columns used for keys, ordering or freshness, such as position,
 * startsAt, publishedAt or updatedAt.
 */
package edu.branevia.gicitc.app.data.db.composeapp

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import edu.branevia.gicitc.app.data.db.CacheQueries
import edu.branevia.gicitc.app.data.db.GicitcDatabase
import kotlin.reflect.KClass

/**
 * Exposes the generated schema so callers can create or migrate.
 */
public val KClass<GicitcDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = GicitcDatabaseImpl.Schema

/**
 * Builds the database over the given driver.
 */
internal fun KClass<GicitcDatabase>.newInstance(driver: SqlDriver): GicitcDatabase =
    GicitcDatabaseImpl(driver)

/**
 * The cache database over [driver]; every table is a cache that the server can refill, so the
 * schema has one version and nothing to migrate.
 */
internal class GicitcDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), GicitcDatabase {
  // Uses the driver passed to TransacterImpl, so its queries run inside transactions opened on
  // this database.
  override val cacheQueries: CacheQueries = CacheQueries(driver)

  // The driver's open helper calls create on an empty database and migrate when the stored version
  // differs from version.
  object Schema : SqlSchema<QueryResult.Value<Unit>> {
    override val version: Long
      get() = 1

    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // Each statement runs on its own, with no bound arguments and a null identifier, so none is
      // cached. Every table keys on one column, except chapter, which keys on course slug plus
      // chapter number. Times are stored as INTEGER columns.
      listOf(
        "CREATE TABLE announcement (id INTEGER PRIMARY KEY, pinned INTEGER NOT NULL, publishedAt INTEGER NOT NULL, payload TEXT NOT NULL)",
        "CREATE TABLE attendance_detail (offeringId INTEGER PRIMARY KEY, payload TEXT NOT NULL, updatedAt INTEGER NOT NULL)",
        "CREATE TABLE attendance_summary (offeringId INTEGER PRIMARY KEY, position INTEGER NOT NULL, payload TEXT NOT NULL)",
        "CREATE TABLE chapter (courseSlug TEXT NOT NULL, number INTEGER NOT NULL, payload TEXT NOT NULL, PRIMARY KEY (courseSlug, number))",
        "CREATE TABLE course (slug TEXT PRIMARY KEY NOT NULL, position INTEGER NOT NULL, payload TEXT NOT NULL)",
        "CREATE TABLE course_detail (slug TEXT PRIMARY KEY NOT NULL, payload TEXT NOT NULL, updatedAt INTEGER NOT NULL)",
        "CREATE TABLE document (key TEXT PRIMARY KEY NOT NULL, payload TEXT NOT NULL, updatedAt INTEGER NOT NULL)",
        "CREATE TABLE download (id TEXT PRIMARY KEY NOT NULL, title TEXT NOT NULL, fileName TEXT NOT NULL, localPath TEXT NOT NULL, sizeBytes INTEGER NOT NULL, courseSlug TEXT, downloadedAt INTEGER NOT NULL)",
        "CREATE TABLE event (id INTEGER PRIMARY KEY, startsAt INTEGER NOT NULL, payload TEXT NOT NULL)",
        "CREATE TABLE event_detail (id INTEGER PRIMARY KEY, payload TEXT NOT NULL, updatedAt INTEGER NOT NULL)",
        "CREATE TABLE my_course (offeringId INTEGER PRIMARY KEY, courseSlug TEXT NOT NULL, role TEXT NOT NULL, currentTerm INTEGER NOT NULL, position INTEGER NOT NULL, payload TEXT NOT NULL)",
        "CREATE TABLE my_event (id INTEGER PRIMARY KEY, startsAt INTEGER NOT NULL, payload TEXT NOT NULL)",
        "CREATE TABLE notification (id INTEGER PRIMARY KEY, createdAt INTEGER NOT NULL, read INTEGER NOT NULL, payload TEXT NOT NULL)",
        "CREATE TABLE sync_state (key TEXT PRIMARY KEY NOT NULL, updatedAt INTEGER NOT NULL)",
      ).forEach { driver.execute(null, it, 0) }
      // Returns only after every statement has run; a failing statement throws out of create.
      return QueryResult.Unit
    }

    // Returns without touching the driver, so a version change leaves every table as it is.
    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> = QueryResult.Unit
  }
}
