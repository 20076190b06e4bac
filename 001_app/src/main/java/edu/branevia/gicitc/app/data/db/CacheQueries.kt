/*
 * Serves as the typed access layer for a local SQLite cache, reached through a SqlDriver. Most
 * tables keep one serialized payload string per row, plus the key and sort columns the queries
 * filter and order by. Each read returns a Query that registers listeners on the table names it
 * reads, and each write runs its statement and then calls notifyQueries with the tables it
 * touched. Observers of those tables therefore re-run whenever any write here changes them. The
 * bulk clears and deleteEventEverywhere run several deletes inside one transaction, and they
 * notify only once, after it ends.
 */
package edu.branevia.gicitc.app.data.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Inherits transactionWithResult and notifyQueries from TransacterImpl. The integer passed first
 * to each Query, execute or notifyQueries call identifies that statement or notification to the
 * driver, so each statement must keep its own distinct value.
 */
public class CacheQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The table list arrayOf("course") decides which notifications re-run this query. Rows come back
   * by ascending position, and a NULL payload makes the !! throw while mapping.
   */
  public fun selectCourses(): Query<String> = Query(-1_213_521_734, arrayOf("course"), driver,
      "Cache.sq", "selectCourses",
      "SELECT payload FROM course ORDER BY position") { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Sorts by currentTerm first, highest first, and then by ascending position. So a row with
   * currentTerm 1 and position 9 comes before a row with currentTerm 0 and position 1.
   */
  public fun selectMyCourses(): Query<String> = Query(-118_884_114, arrayOf("my_course"), driver,
      "Cache.sq", "selectMyCourses",
      "SELECT payload FROM my_course ORDER BY currentTerm DESC, position") { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Has a bound slug, so it is backed by SelectCourseDetailQuery rather than the plain Query
   * constructor. A slug with no row yields an empty result, not an exception. The caller's mapper
   * receives payload and updatedAt in column order.
   */
  public fun <T : Any> selectCourseDetail(slug: String, mapper: (payload: String, updatedAt: Long) -> T): Query<T> =
      SelectCourseDetailQuery(slug) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!
    )
  }

  /**
   * Convenience overload that packs each row into SelectCourseDetail.
   */
  public fun selectCourseDetail(slug: String): Query<SelectCourseDetail> = selectCourseDetail(slug) { payload, updatedAt ->
    SelectCourseDetail(
      payload,
      updatedAt
    )
  }

  /**
   * Has no ORDER BY, so SQLite does not fix the row order, and callers must not rely on it.
   */
  public fun selectAllCourseDetails(): Query<String> = Query(1_787_170_500, arrayOf("course_detail"),
      driver, "Cache.sq", "selectAllCourseDetails",
      "SELECT payload FROM course_detail") { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Matches one chapter by the pair courseSlug and number. It refreshes on any "chapter"
   * notification, including writes for other courses.
   */
  public fun selectChapter(courseSlug: String, number: Long): Query<String> = SelectChapterQuery(courseSlug, number) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Returns events by ascending startsAt, so the earliest start comes first.
   */
  public fun selectEvents(): Query<String> = Query(-945_734_697, arrayOf("event"), driver,
      "Cache.sq", "selectEvents",
      "SELECT payload FROM event ORDER BY startsAt") { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Same ordering as selectEvents, but it reads the separate my_event table and listens only to
   * that table's notifications.
   */
  public fun selectMyEvents(): Query<String> = Query(197_954_851, arrayOf("my_event"), driver,
      "Cache.sq", "selectMyEvents",
      "SELECT payload FROM my_event ORDER BY startsAt") { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Looks up a single event_detail row by id through SelectEventDetailQuery, passing payload and
   * updatedAt to the mapper.
   */
  public fun <T : Any> selectEventDetail(id: Long, mapper: (payload: String, updatedAt: Long) -> T): Query<T> =
      SelectEventDetailQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!
    )
  }

  /**
   * Default mapping into SelectEventDetail.
   */
  public fun selectEventDetail(id: Long): Query<SelectEventDetail> = selectEventDetail(id) { payload, updatedAt ->
    SelectEventDetail(
      payload,
      updatedAt
    )
  }

  /**
   * Pinned rows sort first, and within each pinned value the newest publishedAt comes first. For
   * example, pinned 1 published at 100 precedes pinned 0 published at 200.
   */
  public fun selectAnnouncements(): Query<String> = Query(-1_579_282_546, arrayOf("announcement"),
      driver, "Cache.sq", "selectAnnouncements",
      "SELECT payload FROM announcement ORDER BY pinned DESC, publishedAt DESC") { cursor
      ->
    cursor.getString(0)!!
  }

  /**
   * Fetches one announcement by id. Because it listens to the whole "announcement" table,
   * inserting or clearing any announcement re-runs it.
   */
  public fun selectAnnouncement(id: Long): Query<String> = SelectAnnouncementQuery(id) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Newest createdAt first. The read flag reaches the mapper as a Long, and markNotificationRead
   * and markAllNotificationsRead set it to 1.
   */
  public fun <T : Any> selectNotifications(mapper: (payload: String, read: Long) -> T): Query<T> =
      Query(-872_200_086, arrayOf("notification"), driver, "Cache.sq", "selectNotifications",
      "SELECT payload, read FROM notification ORDER BY createdAt DESC") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!
    )
  }

  /**
   * Default mapping into SelectNotifications.
   */
  public fun selectNotifications(): Query<SelectNotifications> = selectNotifications { payload, read ->
    SelectNotifications(
      payload,
      read
    )
  }

  /**
   * Counts only rows whose read equals exactly 0; any other value counts as read. With read values
   * 0, 1 and 0 the result is 2. It re-runs after every notification write, including
   * markNotificationRead.
   */
  public fun countUnreadNotifications(): Query<Long> = Query(-1_912_442_996,
      arrayOf("notification"), driver, "Cache.sq", "countUnreadNotifications",
      "SELECT count(*) FROM notification WHERE read = 0") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Summaries come back by ascending position, and the list refreshes on any "attendance_summary"
   * write.
   */
  public fun selectAttendanceSummaries(): Query<String> = Query(1_588_601_821,
      arrayOf("attendance_summary"), driver, "Cache.sq", "selectAttendanceSummaries",
      "SELECT payload FROM attendance_summary ORDER BY position") { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Looks up one attendance_detail row by offeringId and hands payload and updatedAt to the
   * mapper.
   */
  public fun <T : Any> selectAttendanceDetail(offeringId: Long,
    mapper: (payload: String, updatedAt: Long) -> T): Query<T> = SelectAttendanceDetailQuery(offeringId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!
    )
  }

  /**
   * Default mapping into SelectAttendanceDetail.
   */
  public fun selectAttendanceDetail(offeringId: Long): Query<SelectAttendanceDetail> = selectAttendanceDetail(offeringId) { payload,
      updatedAt ->
    SelectAttendanceDetail(
      payload,
      updatedAt
    )
  }

  /**
   * Exact-match lookup on key. A key with no row gives an empty result.
   */
  public fun <T : Any> selectDocument(key: String, mapper: (payload: String, updatedAt: Long) -> T): Query<T> =
      SelectDocumentQuery(key) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!
    )
  }

  /**
   * Default mapping into SelectDocument.
   */
  public fun selectDocument(key: String): Query<SelectDocument> = selectDocument(key) { payload,
      updatedAt ->
    SelectDocument(
      payload,
      updatedAt
    )
  }

  /**
   * The argument is a LIKE pattern, not an exact key. "%" matches any run of characters and "_"
   * matches any single character. For example, "course:%" returns every key starting with
   * "course:", newest updatedAt first. SQLite's default LIKE ignores ASCII case.
   */
  public fun selectDocumentKeys(key: String): Query<String> = SelectDocumentKeysQuery(key) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Returns the stored updatedAt for a key, or no row if upsertSyncState was never called for it.
   */
  public fun selectSyncState(key: String): Query<Long> = SelectSyncStateQuery(key) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * courseSlug is the only column read without !!, so a NULL there reaches the mapper as null. A
   * NULL in any other column throws. Rows come newest downloadedAt first.
   */
  public fun <T : Any> selectDownloads(mapper: (
    id: String,
    title: String,
    fileName: String,
    localPath: String,
    sizeBytes: Long,
    courseSlug: String?,
    downloadedAt: Long,
  ) -> T): Query<T> = Query(1_883_573_613, arrayOf("download"), driver, "Cache.sq",
      "selectDownloads",
      "SELECT download.id, download.title, download.fileName, download.localPath, download.sizeBytes, download.courseSlug, download.downloadedAt FROM download ORDER BY downloadedAt DESC") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5),
      cursor.getLong(6)!!
    )
  }

  /**
   * Default mapping into Download.
   */
  public fun selectDownloads(): Query<Download> = selectDownloads { id, title, fileName, localPath, sizeBytes, courseSlug, downloadedAt ->
    Download(
      id,
      title,
      fileName,
      localPath,
      sizeBytes,
      courseSlug,
      downloadedAt
    )
  }

  /**
   * Single-row form of selectDownloads, filtered by id through SelectDownloadQuery. It uses the
   * same column order and null handling.
   */
  public fun <T : Any> selectDownload(id: String, mapper: (
    id: String,
    title: String,
    fileName: String,
    localPath: String,
    sizeBytes: Long,
    courseSlug: String?,
    downloadedAt: Long,
  ) -> T): Query<T> = SelectDownloadQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5),
      cursor.getLong(6)!!
    )
  }

  /**
   * The lambda's first parameter is named id_ so it does not shadow this method's id argument.
   */
  public fun selectDownload(id: String): Query<Download> = selectDownload(id) { id_, title, fileName, localPath, sizeBytes, courseSlug, downloadedAt ->
    Download(
      id_,
      title,
      fileName,
      localPath,
      sizeBytes,
      courseSlug,
      downloadedAt
    )
  }

  /**
   * Notifies only after the delete has run, so listeners re-read an empty table. The QueryResult
   * from driver.execute is returned unchanged.
   */
  public fun deleteCourses(): QueryResult<Long> {
    val result = driver.execute(-2_141_749_973, """DELETE FROM course""", 0)
    notifyQueries(-2_141_749_973) { emit ->
      emit("course")
    }
    return result
  }

  /**
   * INSERT OR REPLACE makes this an upsert: a row that conflicts on a unique or primary-key
   * constraint is removed and the new row is written in its place.
   */
  public fun insertCourse(
    slug: String,
    position: Long,
    payload: String,
  ): QueryResult<Long> {
    val result = driver.execute(1_999_226_582,
        """INSERT OR REPLACE INTO course (slug, position, payload) VALUES (?, ?, ?)""", 3) {
          // Bind indexes start at 0 and advance once per call, so the bind calls must follow the
          // column order in the SQL. The count 3 passed to execute must equal the number of
          // placeholders.
          var parameterIndex = 0
          bindString(parameterIndex++, slug)
          bindLong(parameterIndex++, position)
          bindString(parameterIndex++, payload)
        }
    notifyQueries(1_999_226_582) { emit ->
      emit("course")
    }
    return result
  }

  /**
   * Clears my_course and re-runs selectMyCourses observers.
   */
  public fun deleteMyCourses(): QueryResult<Long> {
    val result = driver.execute(1_206_975_775, """DELETE FROM my_course""", 0)
    notifyQueries(1_206_975_775) { emit ->
      emit("my_course")
    }
    return result
  }

  /**
   * offeringId is nullable; bindLong with null stores SQL NULL in that column.
   */
  public fun insertMyCourse(
    offeringId: Long?,
    courseSlug: String,
    role: String,
    currentTerm: Long,
    position: Long,
    payload: String,
  ): QueryResult<Long> {
    val result = driver.execute(505_548_002,
        """INSERT OR REPLACE INTO my_course (offeringId, courseSlug, role, currentTerm, position, payload) VALUES (?, ?, ?, ?, ?, ?)""", 6) {
          var parameterIndex = 0
          // The six binds follow offeringId, courseSlug, role, currentTerm, position, payload,
          // matching the column list above.
          bindLong(parameterIndex++, offeringId)
          bindString(parameterIndex++, courseSlug)
          bindString(parameterIndex++, role)
          bindLong(parameterIndex++, currentTerm)
          bindLong(parameterIndex++, position)
          bindString(parameterIndex++, payload)
        }
    notifyQueries(505_548_002) { emit ->
      emit("my_course")
    }
    return result
  }

  /**
   * The caller supplies updatedAt, and selectCourseDetail returns it next to the payload, so
   * callers can judge how fresh the row is.
   */
  public fun upsertCourseDetail(
    slug: String,
    payload: String,
    updatedAt: Long,
  ): QueryResult<Long> {
    val result = driver.execute(1_353_459_773,
        """INSERT OR REPLACE INTO course_detail (slug, payload, updatedAt) VALUES (?, ?, ?)""", 3) {
          var parameterIndex = 0
          bindString(parameterIndex++, slug)
          bindString(parameterIndex++, payload)
          bindLong(parameterIndex++, updatedAt)
        }
    notifyQueries(1_353_459_773) { emit ->
      emit("course_detail")
    }
    return result
  }

  /**
   * Deletes only the chapters of one course, yet it notifies the whole "chapter" table. Every
   * chapter query re-runs, including those for other courses.
   */
  public fun deleteChapters(courseSlug: String): QueryResult<Long> {
    val result = driver.execute(-166_731_085, """DELETE FROM chapter WHERE courseSlug = ?""", 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, courseSlug)
        }
    notifyQueries(-166_731_085) { emit ->
      emit("chapter")
    }
    return result
  }

  /**
   * Each call runs and notifies on its own. A deleteChapters followed by several insertChapter
   * calls becomes one atomic unit only if the caller wraps them in a transaction from
   * TransacterImpl.
   */
  public fun insertChapter(
    courseSlug: String,
    number: Long,
    payload: String,
  ): QueryResult<Long> {
    val result = driver.execute(1_627_548_914,
        """INSERT OR REPLACE INTO chapter (courseSlug, number, payload) VALUES (?, ?, ?)""", 3) {
          var parameterIndex = 0
          bindString(parameterIndex++, courseSlug)
          bindLong(parameterIndex++, number)
          bindString(parameterIndex++, payload)
        }
    notifyQueries(1_627_548_914) { emit ->
      emit("chapter")
    }
    return result
  }

  /**
   * Empties the event table only; my_event and event_detail keep their rows.
   */
  public fun deleteEvents(): QueryResult<Long> {
    val result = driver.execute(548_343_110, """DELETE FROM event""", 0)
    notifyQueries(548_343_110) { emit ->
      emit("event")
    }
    return result
  }

  /**
   * A null id binds NULL. What SQLite then stores depends on the event table's definition.
   */
  public fun insertEvent(
    id: Long?,
    startsAt: Long,
    payload: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1_873_131_393,
        """INSERT OR REPLACE INTO event (id, startsAt, payload) VALUES (?, ?, ?)""", 3) {
          var parameterIndex = 0
          bindLong(parameterIndex++, id)
          bindLong(parameterIndex++, startsAt)
          bindString(parameterIndex++, payload)
        }
    notifyQueries(-1_873_131_393) { emit ->
      emit("event")
    }
    return result
  }

  /**
   * Empties my_event and leaves event and event_detail untouched.
   */
  public fun deleteMyEvents(): QueryResult<Long> {
    val result = driver.execute(1_487_650_514, """DELETE FROM my_event""", 0)
    notifyQueries(1_487_650_514) { emit ->
      emit("my_event")
    }
    return result
  }

  /**
   * Same shape as insertEvent but writes my_event, so it notifies only my_event observers.
   */
  public fun insertMyEvent(
    id: Long?,
    startsAt: Long,
    payload: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1_921_314_573,
        """INSERT OR REPLACE INTO my_event (id, startsAt, payload) VALUES (?, ?, ?)""", 3) {
          var parameterIndex = 0
          bindLong(parameterIndex++, id)
          bindLong(parameterIndex++, startsAt)
          bindString(parameterIndex++, payload)
        }
    notifyQueries(-1_921_314_573) { emit ->
      emit("my_event")
    }
    return result
  }

  /**
   * Replaces any conflicting event_detail row and refreshes selectEventDetail observers.
   */
  public fun upsertEventDetail(
    id: Long?,
    payload: String,
    updatedAt: Long,
  ): QueryResult<Long> {
    val result = driver.execute(1_755_633_018,
        """INSERT OR REPLACE INTO event_detail (id, payload, updatedAt) VALUES (?, ?, ?)""", 3) {
          var parameterIndex = 0
          bindLong(parameterIndex++, id)
          bindString(parameterIndex++, payload)
          bindLong(parameterIndex++, updatedAt)
        }
    notifyQueries(1_755_633_018) { emit ->
      emit("event_detail")
    }
    return result
  }

  /**
   * Removes every announcement and notifies so that both the list and the single-item queries
   * re-run.
   */
  public fun deleteAnnouncements(): QueryResult<Long> {
    val result = driver.execute(1_349_882_687, """DELETE FROM announcement""", 0)
    notifyQueries(1_349_882_687) { emit ->
      emit("announcement")
    }
    return result
  }

  /**
   * pinned and publishedAt are stored as given; selectAnnouncements sorts on both, each
   * descending.
   */
  public fun insertAnnouncement(
    id: Long?,
    pinned: Long,
    publishedAt: Long,
    payload: String,
  ): QueryResult<Long> {
    val result = driver.execute(1_244_134_338,
        """INSERT OR REPLACE INTO announcement (id, pinned, publishedAt, payload) VALUES (?, ?, ?, ?)""", 4) {
          var parameterIndex = 0
          bindLong(parameterIndex++, id)
          bindLong(parameterIndex++, pinned)
          bindLong(parameterIndex++, publishedAt)
          bindString(parameterIndex++, payload)
        }
    notifyQueries(1_244_134_338) { emit ->
      emit("announcement")
    }
    return result
  }

  /**
   * Wipes all notifications, which also drives countUnreadNotifications to 0 on its next run.
   */
  public fun deleteNotifications(): QueryResult<Long> {
    val result = driver.execute(2_056_965_147, """DELETE FROM notification""", 0)
    notifyQueries(2_056_965_147) { emit ->
      emit("notification")
    }
    return result
  }

  /**
   * read is stored as passed in. Only the value 0 counts as unread for countUnreadNotifications.
   */
  public fun insertNotification(
    id: Long?,
    createdAt: Long,
    read: Long,
    payload: String,
  ): QueryResult<Long> {
    val result = driver.execute(1_682_585_446,
        """INSERT OR REPLACE INTO notification (id, createdAt, read, payload) VALUES (?, ?, ?, ?)""", 4) {
          var parameterIndex = 0
          bindLong(parameterIndex++, id)
          bindLong(parameterIndex++, createdAt)
          bindLong(parameterIndex++, read)
          bindString(parameterIndex++, payload)
        }
    notifyQueries(1_682_585_446) { emit ->
      emit("notification")
    }
    return result
  }

  /**
   * An unknown id updates no rows, but observers are still notified and re-run.
   */
  public fun markNotificationRead(id: Long): QueryResult<Long> {
    val result = driver.execute(-686_743_888, """UPDATE notification SET read = 1 WHERE id = ?""", 1) {
          var parameterIndex = 0
          bindLong(parameterIndex++, id)
        }
    notifyQueries(-686_743_888) { emit ->
      emit("notification")
    }
    return result
  }

  /**
   * Sets read to 1 on every row, so the unread count becomes 0.
   */
  public fun markAllNotificationsRead(): QueryResult<Long> {
    val result = driver.execute(1_268_556_044, """UPDATE notification SET read = 1""", 0)
    notifyQueries(1_268_556_044) { emit ->
      emit("notification")
    }
    return result
  }

  /**
   * Clears the summary list only; attendance_detail rows remain.
   */
  public fun deleteAttendanceSummaries(): QueryResult<Long> {
    val result = driver.execute(-477_602_098, """DELETE FROM attendance_summary""", 0)
    notifyQueries(-477_602_098) { emit ->
      emit("attendance_summary")
    }
    return result
  }

  /**
   * Upsert into attendance_summary; position decides where the row appears in
   * selectAttendanceSummaries.
   */
  public fun insertAttendanceSummary(
    offeringId: Long?,
    position: Long,
    payload: String,
  ): QueryResult<Long> {
    val result = driver.execute(1_724_390_114,
        """INSERT OR REPLACE INTO attendance_summary (offeringId, position, payload) VALUES (?, ?, ?)""", 3) {
          var parameterIndex = 0
          bindLong(parameterIndex++, offeringId)
          bindLong(parameterIndex++, position)
          bindString(parameterIndex++, payload)
        }
    notifyQueries(1_724_390_114) { emit ->
      emit("attendance_summary")
    }
    return result
  }

  /**
   * Replaces any conflicting attendance_detail row, and the caller supplies updatedAt.
   */
  public fun upsertAttendanceDetail(
    offeringId: Long?,
    payload: String,
    updatedAt: Long,
  ): QueryResult<Long> {
    val result = driver.execute(654_702_603,
        """INSERT OR REPLACE INTO attendance_detail (offeringId, payload, updatedAt) VALUES (?, ?, ?)""", 3) {
          var parameterIndex = 0
          bindLong(parameterIndex++, offeringId)
          bindString(parameterIndex++, payload)
          bindLong(parameterIndex++, updatedAt)
        }
    notifyQueries(654_702_603) { emit ->
      emit("attendance_detail")
    }
    return result
  }

  /**
   * Upsert keyed by the caller's key string. It refreshes both selectDocument and
   * selectDocumentKeys observers, since both listen to "document".
   */
  public fun upsertDocument(
    key: String,
    payload: String,
    updatedAt: Long,
  ): QueryResult<Long> {
    val result = driver.execute(277_902_732,
        """INSERT OR REPLACE INTO document (key, payload, updatedAt) VALUES (?, ?, ?)""", 3) {
          var parameterIndex = 0
          bindString(parameterIndex++, key)
          bindString(parameterIndex++, payload)
          bindLong(parameterIndex++, updatedAt)
        }
    notifyQueries(277_902_732) { emit ->
      emit("document")
    }
    return result
  }

  /**
   * Unlike selectDocumentKeys, this matches key with "=", so wildcard characters here are literal.
   */
  public fun deleteDocument(key: String): QueryResult<Long> {
    val result = driver.execute(-739_662_328, """DELETE FROM document WHERE key = ?""", 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, key)
        }
    notifyQueries(-739_662_328) { emit ->
      emit("document")
    }
    return result
  }

  /**
   * Records when a key was last updated; selectSyncState reads the value back.
   */
  public fun upsertSyncState(key: String, updatedAt: Long): QueryResult<Long> {
    val result = driver.execute(-435_024_795,
        """INSERT OR REPLACE INTO sync_state (key, updatedAt) VALUES (?, ?)""", 2) {
          var parameterIndex = 0
          bindString(parameterIndex++, key)
          bindLong(parameterIndex++, updatedAt)
        }
    notifyQueries(-435_024_795) { emit ->
      emit("sync_state")
    }
    return result
  }

  /**
   * courseSlug may be null and is bound as SQL NULL. This removes only database rows; the file at
   * localPath is not touched by this code.
   */
  public fun insertDownload(
    id: String,
    title: String,
    fileName: String,
    localPath: String,
    sizeBytes: Long,
    courseSlug: String?,
    downloadedAt: Long,
  ): QueryResult<Long> {
    val result = driver.execute(-1_092_424_573,
        """INSERT OR REPLACE INTO download (id, title, fileName, localPath, sizeBytes, courseSlug, downloadedAt) VALUES (?, ?, ?, ?, ?, ?, ?)""", 7) {
          var parameterIndex = 0
          bindString(parameterIndex++, id)
          bindString(parameterIndex++, title)
          bindString(parameterIndex++, fileName)
          bindString(parameterIndex++, localPath)
          bindLong(parameterIndex++, sizeBytes)
          bindString(parameterIndex++, courseSlug)
          bindLong(parameterIndex++, downloadedAt)
        }
    notifyQueries(-1_092_424_573) { emit ->
      emit("download")
    }
    return result
  }

  /**
   * Removes the row for one id only; any file at localPath is not touched by this code.
   */
  public fun deleteDownload(id: String): QueryResult<Long> {
    val result = driver.execute(-173_564_555, """DELETE FROM download WHERE id = ?""", 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, id)
        }
    notifyQueries(-173_564_555) { emit ->
      emit("download")
    }
    return result
  }

  /**
   * Clears every cached user table, downloads included, in one transaction.
   */
  public fun clearUserData(): QueryResult<Long> {
    // The deletes share one transaction, so they commit together. The lambda's last expression is
    // the download delete, so result carries that statement's QueryResult. The course table is not
    // in this list, so selectCourses keeps its rows.
    val result = transactionWithResult {
      driver.execute(1_489_379_537, """DELETE FROM my_course""", 0)
      driver.execute(1_489_379_538, """DELETE FROM course_detail""", 0)
      driver.execute(1_489_379_539, """DELETE FROM chapter""", 0)
      driver.execute(1_489_379_540, """DELETE FROM my_event""", 0)
      driver.execute(1_489_379_541, """DELETE FROM event_detail""", 0)
      driver.execute(1_489_379_542, """DELETE FROM event""", 0)
      driver.execute(1_489_379_543, """DELETE FROM announcement""", 0)
      driver.execute(1_489_379_544, """DELETE FROM notification""", 0)
      driver.execute(1_489_379_545, """DELETE FROM attendance_summary""", 0)
      driver.execute(1_489_379_546, """DELETE FROM attendance_detail""", 0)
      driver.execute(-1_073_874_530, """DELETE FROM document""", 0)
      driver.execute(-1_073_874_529, """DELETE FROM sync_state""", 0)
      driver.execute(-1_073_874_528, """DELETE FROM download""", 0)
    }
    // Runs after the transaction and emits one name per cleared table. A table added to the delete
    // list needs its own emit here, or its observers will not refresh.
    notifyQueries(394_845_472) { emit ->
      emit("announcement")
      emit("attendance_detail")
      emit("attendance_summary")
      emit("chapter")
      emit("course_detail")
      emit("document")
      emit("download")
      emit("event")
      emit("event_detail")
      emit("my_course")
      emit("my_event")
      emit("notification")
      emit("sync_state")
    }
    return result
  }

  /**
   * Same cleanup as [clearUserData] but keeps the download table.
   */
  public fun clearAccountData(): QueryResult<Long> {
    // Same transaction pattern as clearUserData, minus the download delete. Here result carries
    // the QueryResult of the sync_state delete.
    val result = transactionWithResult {
      driver.execute(179_363_133, """DELETE FROM my_course""", 0)
      driver.execute(179_363_134, """DELETE FROM course_detail""", 0)
      driver.execute(179_363_135, """DELETE FROM chapter""", 0)
      driver.execute(179_363_136, """DELETE FROM my_event""", 0)
      driver.execute(179_363_137, """DELETE FROM event_detail""", 0)
      driver.execute(179_363_138, """DELETE FROM event""", 0)
      driver.execute(179_363_139, """DELETE FROM announcement""", 0)
      driver.execute(179_363_140, """DELETE FROM notification""", 0)
      driver.execute(179_363_141, """DELETE FROM attendance_summary""", 0)
      driver.execute(179_363_142, """DELETE FROM attendance_detail""", 0)
      driver.execute(1_265_289_906, """DELETE FROM document""", 0)
      driver.execute(1_265_289_907, """DELETE FROM sync_state""", 0)
    }
    // "download" is absent from the emits, matching the deletes above, so selectDownloads
    // observers are not re-run.
    notifyQueries(-1_349_532_532) { emit ->
      emit("announcement")
      emit("attendance_detail")
      emit("attendance_summary")
      emit("chapter")
      emit("course_detail")
      emit("document")
      emit("event")
      emit("event_detail")
      emit("my_course")
      emit("my_event")
      emit("notification")
      emit("sync_state")
    }
    return result
  }

  /**
   * Removes an event from the event, my_event and event_detail caches.
   */
  public fun deleteEventEverywhere(id: Long): QueryResult<Long> {
    // The three deletes commit together inside the transaction, and result holds the QueryResult
    // of the last one, on my_event. An id missing from some tables simply deletes nothing there.
    val result = transactionWithResult {
      driver.execute(445_393_098, """DELETE FROM event_detail WHERE id = ?""", 1) {
            var parameterIndex = 0
            bindLong(parameterIndex++, id)
          }
      driver.execute(445_393_099, """DELETE FROM event WHERE id = ?""", 1) {
            var parameterIndex = 0
            bindLong(parameterIndex++, id)
          }
      driver.execute(445_393_100, """DELETE FROM my_event WHERE id = ?""", 1) {
            var parameterIndex = 0
            bindLong(parameterIndex++, id)
          }
    }
    // A single notification covers all three tables once the transaction has finished.
    notifyQueries(-1_930_260_647) { emit ->
      emit("event")
      emit("event_detail")
      emit("my_event")
    }
    return result
  }

  /**
   * Declared inner so it can use the enclosing driver. Listeners attach to the "course_detail"
   * table name, so any write that notifies that table marks this query for re-execution.
   */
  private inner class SelectCourseDetailQuery<out T : Any>(
    public val slug: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("course_detail", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("course_detail", listener = listener)
    }

    /**
     * Binds slug at index 0 each time the query runs, so the current slug value is always used.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-381_683_574,
        """SELECT payload, updatedAt FROM course_detail WHERE slug = ?""", mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, slug)
    }

    /**
     * Identifies the query as file and label in logs and debugging output.
     */
    override fun toString(): String = "Cache.sq:selectCourseDetail"
  }

  /**
   * Carries two bound values, courseSlug and number, for a single chapter lookup.
   */
  private inner class SelectChapterQuery<out T : Any>(
    public val courseSlug: String,
    public val number: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("chapter", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("chapter", listener = listener)
    }

    /**
     * Binds courseSlug and then number, in the same order as the two placeholders, and tells the
     * driver there are 2 parameters.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_432_454_833,
        """SELECT payload FROM chapter WHERE courseSlug = ? AND number = ?""", mapper, 2) {
      var parameterIndex = 0
      bindString(parameterIndex++, courseSlug)
      bindLong(parameterIndex++, number)
    }

    override fun toString(): String = "Cache.sq:selectChapter"
  }

  /**
   * Keyed by a non-null id, even though upsertEventDetail accepts a null id.
   */
  private inner class SelectEventDetailQuery<out T : Any>(
    public val id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("event_detail", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("event_detail", listener = listener)
    }

    /**
     * Binds id at index 0 and returns payload and updatedAt in that column order, matching the
     * mapper in selectEventDetail.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_486_927_987,
        """SELECT payload, updatedAt FROM event_detail WHERE id = ?""", mapper, 1) {
      var parameterIndex = 0
      bindLong(parameterIndex++, id)
    }

    override fun toString(): String = "Cache.sq:selectEventDetail"
  }

  /**
   * Same listener pattern, attached to the "announcement" table name.
   */
  private inner class SelectAnnouncementQuery<out T : Any>(
    public val id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("announcement", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("announcement", listener = listener)
    }

    /**
     * Selects only payload, so the row mapper reads column 0 alone.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_159_323_259,
        """SELECT payload FROM announcement WHERE id = ?""", mapper, 1) {
      var parameterIndex = 0
      bindLong(parameterIndex++, id)
    }

    override fun toString(): String = "Cache.sq:selectAnnouncement"
  }

  /**
   * Looks up by offeringId and listens to "attendance_detail".
   */
  private inner class SelectAttendanceDetailQuery<out T : Any>(
    public val offeringId: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("attendance_detail", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("attendance_detail", listener = listener)
    }

    /**
     * Binds offeringId at index 0 and returns payload and updatedAt in that column order.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_251_026_472,
        """SELECT payload, updatedAt FROM attendance_detail WHERE offeringId = ?""", mapper, 1) {
      var parameterIndex = 0
      bindLong(parameterIndex++, offeringId)
    }

    override fun toString(): String = "Cache.sq:selectAttendanceDetail"
  }

  /**
   * Listens to "document", so upsertDocument and deleteDocument refresh it.
   */
  private inner class SelectDocumentQuery<out T : Any>(
    public val key: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("document", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("document", listener = listener)
    }

    /**
     * Binds key for an exact "=" match on the document table.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2_029_357_991,
        """SELECT payload, updatedAt FROM document WHERE key = ?""", mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, key)
    }

    override fun toString(): String = "Cache.sq:selectDocument"
  }

  /**
   * Shares the "document" listener with SelectDocumentQuery but returns the key column rather than
   * payload.
   */
  private inner class SelectDocumentKeysQuery<out T : Any>(
    public val key: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("document", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("document", listener = listener)
    }

    /**
     * The bound value is used as the LIKE pattern, and matching keys come back newest updatedAt
     * first.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_505_378_797,
        """SELECT key FROM document WHERE key LIKE ? ORDER BY updatedAt DESC""", mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, key)
    }

    override fun toString(): String = "Cache.sq:selectDocumentKeys"
  }

  /**
   * Single-key lookup that listens to "sync_state".
   */
  private inner class SelectSyncStateQuery<out T : Any>(
    public val key: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("sync_state", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("sync_state", listener = listener)
    }

    /**
     * Returns the updatedAt column alone for the bound key.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_054_336_824, """SELECT updatedAt FROM sync_state WHERE key = ?""",
        mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, key)
    }

    override fun toString(): String = "Cache.sq:selectSyncState"
  }

  /**
   * Single-download lookup by string id, listening to "download".
   */
  private inner class SelectDownloadQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("download", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("download", listener = listener)
    }

    /**
     * Uses the same seven-column list as selectDownloads, so the shared row mapper's column
     * indexes line up.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_463_260_218,
        """SELECT download.id, download.title, download.fileName, download.localPath, download.sizeBytes, download.courseSlug, download.downloadedAt FROM download WHERE id = ?""",
        mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, id)
    }

    override fun toString(): String = "Cache.sq:selectDownload"
  }
}
