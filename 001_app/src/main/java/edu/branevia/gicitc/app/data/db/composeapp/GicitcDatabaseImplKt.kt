@file:JvmName("GicitcDatabaseImplKt")

package edu.branevia.gicitc.app.data.db.composeapp

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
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
