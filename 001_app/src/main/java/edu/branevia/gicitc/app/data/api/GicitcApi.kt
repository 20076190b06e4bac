/*
 * Maps each portal endpoint to one suspend member that only names its verb, path, query and body.
 * Reads go through get or fetchIfChanged and writes through post, put, delete or send. All of them
 * end in exchange, which builds the Ktor request, and call, which runs the request through apiCall
 * and raises a session signal when the server demands a password change. Conditional reads take
 * the caller's last ETag and return Fetched, so callers keep the tag between calls. download and
 * upload skip exchange: one streams a body into a FileSink, the other posts multipart form data.
 */
package edu.branevia.gicitc.app.data.api

import edu.branevia.gicitc.app.data.auth.SessionSignals
import edu.branevia.gicitc.app.platform.FileSink
import io.ktor.client.HttpClient
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareGet
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentLength
import io.ktor.http.contentType
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess
import io.ktor.utils.io.readAvailable
import kotlin.time.Instant
import kotlinx.datetime.LocalDate

/**
 * The portal's data endpoints, relative to `{baseUrl}/api/v1/` on the bearer client. Every call fails
 * as [ApiException] (see [apiCall]); the stand-in in `stubs/` serves the same routes.
 */
class GicitcApi(private val api: HttpClient, private val sessionSignals: SessionSignals) {

    // ---- auth / session -----------------------------------------------------

    suspend fun me(): UserDto = get("me")
    /**
     * PATCH goes through send directly, because no helper below exists for that verb.
     */
    suspend fun updateMe(p: ProfileUpdate): UserDto = send(HttpMethod.Patch, "me", p)
    /**
     * Answers with a TokenResponse rather than only a status, so the caller receives new tokens
     * after the change.
     */
    suspend fun changePassword(r: PasswordChangeRequest): TokenResponse = post("me/password", r)
    /**
     * The body is always a ViewAsRequest, even when deviceId is null, so exchange always sends
     * JSON here.
     */
    suspend fun viewAs(userId: Long, deviceId: String?): TokenResponse =
        post("admin/users/$userId/view-as", ViewAsRequest(deviceId))
    suspend fun appConfig(): AppConfigDto = get("app/config")

    // ---- home ---------------------------------------------------------------

    /** The quizzes running now in the caller's classes: the home list and live-quiz links read it. */
    suspend fun myLiveQuizzes(): List<LiveQuiz> = get("me/live-quizzes")
    suspend fun today(): List<TodayClass> = get("me/today")
    suspend fun teachingTimetable(): List<TeachingSlot> = get("me/teaching-timetable")

    // ---- timetable ----------------------------------------------------------

    suspend fun holidays(from: LocalDate, to: LocalDate): List<Holiday> = get("holidays", "from" to from, "to" to to)
    /**
     * Unconditional read; timetableGroupsIfChanged hits the same path with an ETag.
     */
    suspend fun timetableGroups(): List<TimetableGroup> = get("me/timetable/groups")
    /**
     * Pass the ETag from the last Changed result, or null on a first read, in which case any 2xx
     * comes back as Changed.
     */
    suspend fun timetableGroupsIfChanged(etag: String?): Fetched<List<TimetableGroup>> =
        fetchIfChanged("me/timetable/groups", etag)
    /**
     * monday goes through parameter as its toString, so a LocalDate is sent as yyyy-MM-dd. The
     * caller picks the Monday, and nothing here checks that it is one.
     */
    suspend fun myTimetable(monday: LocalDate): GroupWeek = get("me/timetable", "week" to monday)
    suspend fun myTimetableIfChanged(monday: LocalDate, etag: String?): Fetched<GroupWeek> =
        fetchIfChanged("me/timetable", etag, "week" to monday)
    /**
     * The group name is sent as a query value, which Ktor percent-encodes, so spaces in it are
     * safe to pass.
     */
    suspend fun groupTimetable(termId: Long, yearLevel: Int, groupName: String, monday: LocalDate): GroupWeek =
        get("timetable", "termId" to termId, "yearLevel" to yearLevel, "group" to groupName, "week" to monday)
    /**
     * Same query as groupTimetable plus the caller's ETag; a 304 returns NotModified and the
     * caller keeps its cached week.
     */
    suspend fun groupTimetableIfChanged(
        termId: Long, yearLevel: Int, groupName: String, monday: LocalDate, etag: String?,
    ): Fetched<GroupWeek> = fetchIfChanged(
        "timetable", etag, "termId" to termId, "yearLevel" to yearLevel, "group" to groupName, "week" to monday,
    )

    // ---- courses ------------------------------------------------------------

    suspend fun courses(): List<CourseCard> = get("courses")
    suspend fun myCourses(): List<MyCourse> = get("me/courses")
    suspend fun course(slug: String): CourseDetail = get("me/courses/$slug")
    suspend fun quiz(slug: String, chapter: Int): Quiz = get("courses/$slug/chapters/$chapter/quiz")
    /** The page's HTML; [page] is "slides" or "lab". */
    suspend fun chapterPage(courseSlug: String, chapter: Int, page: String, etag: String?): Fetched<String> =
        fetchIfChanged("courses/$courseSlug/chapters/$chapter/$page", etag)

    /**
     * Streams [url] (relative to the API, or absolute) into [sink] without holding the file in memory,
     * reporting bytes so far against Content-Length (null when the server sends none).
     * @return the number of bytes written
     */
    suspend fun download(url: String, sink: FileSink, onProgress: (done: Long, total: Long?) -> Unit): Long = call {
        // prepareGet with execute keeps the response open only inside this block. The body is
        // therefore read as a stream and released when the block ends, and the block's last value,
        // done, becomes the result.
        api.prepareGet(url).execute { response ->
            response.successOrThrow()
            // Null when the server sends no Content-Length, and onProgress then gets null as its
            // total.
            val total = response.contentLength()
            val channel = response.bodyAsChannel()
            // One 64 KiB buffer is reused for every read, so memory stays at one chunk however
            // large the file is.
            val buffer = ByteArray(64 * 1024)
            var done = 0L
            while (true) {
                // A negative count means the channel is closed and drained, which ends the loop. A
                // zero count writes nothing and reads again.
                val n = channel.readAvailable(buffer, 0, buffer.size)
                if (n < 0) break
                if (n == 0) continue
                sink.write(buffer, 0, n)
                // done counts only bytes handed to the sink. For a 150 KiB file read in full
                // buffers, onProgress sees 65536, 131072 and 153600 against a total of 153600.
                done += n
                onProgress(done, total)
            }
            done
        }
    }

    // ---- attendance ---------------------------------------------------------

    suspend fun myAttendance(): List<AttendanceSummary> = get("me/attendance")
    /**
     * Overloads the list form: one offering's detail instead of a summary per offering, chosen by
     * the argument.
     */
    suspend fun myAttendance(offeringId: Long): AttendanceDetail = get("me/attendance/$offeringId")
    /** A refused check-in is an answer (`accepted = false` with a reason), not an HTTP error. */
    suspend fun checkIn(r: CheckInRequest): CheckInResult = post("attendance/check-in", r)
    /**
     * registerDevice, deviceStatus and requestDeviceChange share the me/device path and differ by
     * verb and sub-path.
     */
    suspend fun registerDevice(r: DeviceRegistrationRequest): DeviceRegistrationResponse = post("me/device", r)
    suspend fun deviceStatus(): DeviceStatus = get("me/device")
    suspend fun requestDeviceChange(r: DeviceChangeRequest): DeviceChangeResponse = post("me/device/change-request", r)

    // ---- absences -----------------------------------------------------------

    suspend fun myAbsenceRequests(): List<AbsenceRequest> = get("me/absence-requests")
    suspend fun requestableSessions(): RequestableSessions = get("me/absence-requests/sessions")
    /**
     * Returns a list of AbsenceRequest rather than the single new one.
     */
    suspend fun requestAbsence(r: NewAbsenceRequest): List<AbsenceRequest> = post("me/absence-requests", r)
    /**
     * With a Unit result, send only checks the status, so a DELETE reply with no body is accepted.
     */
    suspend fun withdrawAbsenceRequest(id: Long): Unit = delete("me/absence-requests/$id")
    /**
     * A null status is left out of the query. all is always sent as true or false, because a
     * Boolean here is never null.
     */
    suspend fun absenceRequestsToDecide(status: AbsenceRequestStatus?, all: Boolean): List<AbsenceRequest> =
        get("teach/absence-requests", "status" to status, "all" to all)
    suspend fun pendingAbsenceRequestCount(): PendingCount = get("teach/absence-requests/pending-count")
    /**
     * Posted with no body, so exchange sets no JSON content type and sends no payload.
     */
    suspend fun approveAbsenceRequest(id: Long): AbsenceRequest = post("teach/absence-requests/$id/approve")
    suspend fun rejectAbsenceRequest(id: Long, reason: String): AbsenceRequest =
        post("teach/absence-requests/$id/reject", RejectAbsenceRequest(reason))

    // ---- exams --------------------------------------------------------------

    suspend fun myExams(): List<Exam> = get("me/exams")
    suspend fun startExam(examId: Long, r: StartExamRequest): ExamAttempt = post("me/exams/$examId/attempt", r)
    /**
     * The only write that carries query parameters: the answer goes as JSON and deviceId goes in
     * the query, through send's vararg.
     */
    suspend fun saveExamAnswer(attemptId: Long, questionId: Long, deviceId: String, r: SaveExamAnswerRequest): ExamAnswer =
        send(HttpMethod.Put, "exam-attempts/$attemptId/answers/$questionId", r, "deviceId" to deviceId)
    /**
     * checkedAt may be null; it travels inside the ExamHeartbeat body, which is always sent.
     */
    suspend fun examHeartbeat(attemptId: Long, checkedAt: Instant?): ExamAttemptState =
        post("exam-attempts/$attemptId/heartbeat", ExamHeartbeat(checkedAt))
    suspend fun submitExam(attemptId: Long): ExamAttempt = post("exam-attempts/$attemptId/submit")
    /** Multipart: the `report` as JSON, plus the jpeg `photo` when there is one. */
    suspend fun reportExamEvent(report: ExamEventReport, photo: ByteArray?) =
        upload("exam-attempts/${report.attemptId}/events", report, photo)
    /**
     * Passes no report, so the form holds only the photo part.
     */
    suspend fun examStartPhoto(attemptId: Long, photo: ByteArray) =
        upload("exam-attempts/$attemptId/start-photo", null, photo)
    suspend fun examEvents(examId: Long): List<ExamEvent> = get("me/exams/$examId/events")
    /**
     * The message travels in a ContestExamEvent body, and the reply is the updated event.
     */
    suspend fun contestExamEvent(eventId: Long, message: String): ExamEvent =
        post("me/exam-events/$eventId/contest", ContestExamEvent(message))

    // ---- events -------------------------------------------------------------

    suspend fun events(): List<EventSummary> = get("events")
    suspend fun myEvents(): List<EventSummary> = get("me/events")
    suspend fun event(id: Long): EventDetail = get("events/$id")
    /**
     * A POST with no body creates the registration; cancelRegistration deletes the same path.
     */
    suspend fun register(id: Long): RegistrationResponse = post("events/$id/registration")
    suspend fun cancelRegistration(id: Long): Unit = delete("events/$id/registration")
    suspend fun ticket(eventId: Long): Ticket = get("events/$eventId/ticket")
    suspend fun calendarFeed(): CalendarFeed = get("me/calendar-feed")

    // ---- results (a null term means the current one) ------------------------

    suspend fun myResults(termId: Long?): MyResults = get("me/results", "termId" to termId)
    /**
     * As with myResults, a null termId is dropped from the query rather than sent empty.
     */
    suspend fun myScores(termId: Long?): MyScores = get("me/scores", "termId" to termId)
    suspend fun resultTerms(): List<ResultTerm> = get("me/results/terms")

    // ---- teacher ------------------------------------------------------------

    /** A null [date] means today. */
    suspend fun sessions(date: LocalDate? = null): List<SessionDto> = get("teach/sessions", "date" to date)
    /**
     * Answers with a LiveSession, the same type live returns.
     */
    suspend fun rollCall(sessionId: Long, r: RollCallRequest): LiveSession = post("teach/sessions/$sessionId/roll-call", r)
    suspend fun createSession(r: AdHocSessionRequest): SessionDto = post("teach/sessions", r)
    /**
     * A null minutes still sends an OpenSessionRequest body; only its field is null.
     */
    suspend fun openSession(sessionId: Long, minutes: Int?): SessionDto =
        post("teach/sessions/$sessionId/open", OpenSessionRequest(minutes))
    suspend fun sessionToken(sessionId: Long): SessionToken = get("teach/sessions/$sessionId/token")
    suspend fun live(sessionId: Long): LiveSession = get("teach/sessions/$sessionId/live")
    /**
     * With a Unit result, the PUT is checked for status only, and nothing is decoded.
     */
    suspend fun mark(sessionId: Long, userId: Long, r: MarkRequest): Unit = put("teach/sessions/$sessionId/records/$userId", r)
    suspend fun extend(sessionId: Long, minutes: Int): SessionDto =
        post("teach/sessions/$sessionId/extend", ExtendRequest(minutes))
    suspend fun close(sessionId: Long): SessionDto = post("teach/sessions/$sessionId/close")
    suspend fun changeSessionTime(sessionId: Long, r: TimeChangeRequest): SessionDto = post("teach/sessions/$sessionId/time", r)
    /** [start] is "HH:mm" in Asia/Phnom_Penh. */
    suspend fun classNotes(offeringId: Long, date: LocalDate, start: String): ClassNotes =
        get("teach/class-notes", "offeringId" to offeringId, "date" to date, "start" to start)
    /**
     * A PUT to one fixed path: which note it is comes from the request body, not the URL.
     */
    suspend fun saveClassNote(r: ClassNoteRequest): SavedClassNote = put("teach/class-notes", r)
    /** Keys as ClassKeys.of builds them: "{offeringId}|{yyyy-MM-dd}|{HH:mm}". */
    suspend fun notedClasses(from: LocalDate, to: LocalDate): List<String> =
        get("teach/class-notes/keys", "from" to from, "to" to to)
    suspend fun sessionTotals(): SessionTotals = get("teach/session-totals")
    suspend fun unmarkedLabs(): UnmarkedLabs = get("teach/unmarked-labs")
    /** [params] is ReportPeriodSpec.queryParameters(). */
    suspend fun teachingReport(params: Map<String, String>, teacherId: Long?): TeachingReport =
        get("teach/report", *params.toList().toTypedArray(), "teacherId" to teacherId)
    /**
     * Spreads the map into query pairs, one parameter per entry; teachingReport does the same and
     * adds teacherId when it is not null.
     */
    suspend fun teachingTeachers(params: Map<String, String>): TeachingTeachers =
        get("teach/report/teachers", *params.toList().toTypedArray())
    suspend fun printedQr(offeringId: Long): PrintedQrInfo = get("teach/offerings/$offeringId/printed-qr")
    suspend fun setPrintedQr(offeringId: Long, enabled: Boolean): PrintedQrInfo =
        put("teach/offerings/$offeringId/printed-qr", PrintedQrUpdate(enabled))
    /**
     * Posted with no body; answers with the refreshed PrintedQrInfo, as the get and set members
     * do.
     */
    suspend fun regeneratePrintedQr(offeringId: Long): PrintedQrInfo = post("teach/offerings/$offeringId/printed-qr/regenerate")

    // ---- teams --------------------------------------------------------------

    suspend fun myTeams(): List<MyTeamSet> = get("me/teams")
    suspend fun requestTeamChange(setId: Long, r: ChangeTeamRequest): TeamRequest = post("me/teams/$setId/change-request", r)
    suspend fun cancelTeamChange(setId: Long): Unit = delete("me/teams/$setId/change-request")
    suspend fun teamSets(offeringId: Long): List<TeamSetSummary> = get("teach/offerings/$offeringId/teams")
    suspend fun createTeams(offeringId: Long, r: CreateTeamsRequest): TeamBoard = post("teach/offerings/$offeringId/teams", r)
    /**
     * board builds the shared prefix, so the get, put and delete of one team set always hit the
     * same path.
     */
    suspend fun teamBoard(offeringId: Long, setId: Long): TeamBoard = get(board(offeringId, setId))
    suspend fun updateTeams(offeringId: Long, setId: Long, r: UpdateTeamsRequest): TeamBoard = put(board(offeringId, setId), r)
    suspend fun deleteTeams(offeringId: Long, setId: Long): Unit = delete(board(offeringId, setId))
    /** A null team in [r] unassigns the student. */
    suspend fun moveStudent(offeringId: Long, setId: Long, r: MoveStudentRequest): TeamBoard =
        post("${board(offeringId, setId)}/move", r)
    suspend fun swapStudents(offeringId: Long, setId: Long, r: SwapStudentsRequest): TeamBoard =
        post("${board(offeringId, setId)}/swap", r)
    suspend fun pickRepresentatives(offeringId: Long, setId: Long): TeamBoard =
        post("${board(offeringId, setId)}/representatives")
    suspend fun setRepresentative(offeringId: Long, setId: Long, studentUserId: Long): TeamBoard =
        put("${board(offeringId, setId)}/representative", SetRepresentativeRequest(studentUserId))
    suspend fun approveTeamChange(offeringId: Long, setId: Long, requestId: Long, note: String?): TeamBoard =
        post("${board(offeringId, setId)}/requests/$requestId/approve", TeamDecisionRequest(note))
    suspend fun declineTeamChange(offeringId: Long, setId: Long, requestId: Long, note: String?): TeamBoard =
        post("${board(offeringId, setId)}/requests/$requestId/decline", TeamDecisionRequest(note))
    /**
     * A Unit result although the path sits under the board: only the status is checked.
     */
    suspend fun approveProfileRequest(offeringId: Long, setId: Long, requestId: Long, note: String?): Unit =
        post("${board(offeringId, setId)}/profile-requests/$requestId/approve", TeamDecisionRequest(note))
    suspend fun declineProfileRequest(offeringId: Long, setId: Long, requestId: Long, note: String?): Unit =
        post("${board(offeringId, setId)}/profile-requests/$requestId/decline", TeamDecisionRequest(note))
    suspend fun setPublicPages(offeringId: Long, setId: Long, publicPages: Boolean): Unit =
        put("${board(offeringId, setId)}/public-pages", PublicPagesRequest(publicPages))
    suspend fun setMemberEdits(offeringId: Long, setId: Long, r: MemberEditsRequest): Unit =
        put("${board(offeringId, setId)}/member-edits", r)
    suspend fun saveProgressSettings(offeringId: Long, setId: Long, r: ProgressSettingsRequest): ProgressSettings =
        put("${board(offeringId, setId)}/progress-settings", r)
    suspend fun teamPage(teamId: Long): TeamPage = get("teams/$teamId")
    suspend fun projectProgress(teamId: Long, projectId: Long): List<ProgressCheck> =
        get("teams/$teamId/projects/$projectId/progress")
    suspend fun saveAbout(teamId: Long, about: String): TeamPage = put("teams/$teamId/about", AboutRequest(about))
    /**
     * This DELETE still returns a TeamPage, because send decodes a body whenever T is not Unit, so
     * the reply must carry one.
     */
    suspend fun deleteTeamImage(teamId: Long, imageId: Long): TeamPage = delete("teams/$teamId/images/$imageId")
    suspend fun saveMemberProject(teamId: Long, projectId: Long, r: MemberProjectRequest): TeamPage =
        put("teams/$teamId/projects/$projectId", r)
    /** Keyed by the team set: the request names the team it asks for. */
    suspend fun requestProfile(setId: Long, r: ProfileRequestRequest): TeamPage = post("me/teams/$setId/profile-request", r)
    suspend fun cancelProfileRequest(setId: Long): Unit = delete("me/teams/$setId/profile-request")
    suspend fun saveTeamSettings(offeringId: Long, setId: Long, teamId: Long, r: TeamSettingsRequest): TeamPage =
        put("${board(offeringId, setId)}/teams/$teamId", r)
    suspend fun saveTeamLogo(offeringId: Long, setId: Long, teamId: Long, r: LogoRequest): TeamPage =
        put("${board(offeringId, setId)}/teams/$teamId/logo", r)
    suspend fun addProject(offeringId: Long, setId: Long, teamId: Long, r: ProjectRequest): TeamPage =
        post("${board(offeringId, setId)}/teams/$teamId/projects", r)
    suspend fun saveProject(offeringId: Long, setId: Long, teamId: Long, projectId: Long, r: ProjectRequest): TeamPage =
        put("${board(offeringId, setId)}/teams/$teamId/projects/$projectId", r)
    suspend fun deleteProject(offeringId: Long, setId: Long, teamId: Long, projectId: Long): TeamPage =
        delete("${board(offeringId, setId)}/teams/$teamId/projects/$projectId")
    /**
     * Posted with no body; the reply is the single ProgressCheck produced.
     */
    suspend fun checkProgressNow(offeringId: Long, setId: Long, teamId: Long, projectId: Long): ProgressCheck =
        post("${board(offeringId, setId)}/teams/$teamId/projects/$projectId/checks")
    /**
     * Lives under the offering rather than the board, keyed only by the check id.
     */
    suspend fun releaseProgress(offeringId: Long, checkId: Long): Unit =
        post("teach/offerings/$offeringId/progress-checks/$checkId/release")

    // ---- inbox --------------------------------------------------------------

    suspend fun announcements(page: Int, size: Int): Paged<Announcement> = get("announcements", "page" to page, "size" to size)
    suspend fun announcement(id: Long): Announcement = get("announcements/$id")
    /**
     * Paged like announcements, with page and size passed straight into the query.
     */
    suspend fun notifications(page: Int, size: Int): Paged<AppNotification> =
        get("me/notifications", "page" to page, "size" to size)
    /**
     * With Unit results, markRead and markAllRead accept an empty reply.
     */
    suspend fun markRead(id: Long): Unit = post("me/notifications/$id/read")
    suspend fun markAllRead(): Unit = post("me/notifications/read-all")
    suspend fun notificationPreferences(): List<NotificationPreference> = get("me/notification-preferences")
    /**
     * Sends the whole list and takes the server's list back; a list, even an empty one, is a
     * non-null body, so it is sent as JSON.
     */
    suspend fun updateNotificationPreferences(p: List<NotificationPreference>): List<NotificationPreference> =
        put("me/notification-preferences", p)
    suspend fun registerPushToken(r: PushTokenRequest): Unit = post("me/push-tokens", r)
    /**
     * The token is percent-encoded as a path part, so its reserved characters stay inside one
     * segment.
     */
    suspend fun deletePushToken(token: String): Unit = delete("me/push-tokens/${token.encodeURLPathPart()}")

    // ---- more ---------------------------------------------------------------

    suspend fun resources(): List<Resource> = get("resources")
    suspend fun page(slug: String): SitePage = get("pages/$slug")
    /** [platform] is the lowercase Platform.header. */
    suspend fun releaseNotes(platform: String): ReleaseNotesDto = get("release-notes", "platform" to platform)
    /** A null [type] searches everything. */
    suspend fun search(query: String, type: String?, page: Int): Paged<SearchHit> =
        get("search", "q" to query, "type" to type, "page" to page)
    suspend fun sendFeedback(r: FeedbackRequest): Unit = post("feedback", r)

    // ---- admin --------------------------------------------------------------

    suspend fun adminFeedback(status: FeedbackStatus?, page: Int): Paged<FeedbackItem> =
        get("admin/feedback", "status" to status, "page" to page)
    /**
     * The new status goes in a FeedbackStatusUpdate body, and the updated item is returned.
     */
    suspend fun setFeedbackStatus(id: Long, status: FeedbackStatus): FeedbackItem =
        put("admin/feedback/$id/status", FeedbackStatusUpdate(status))
    /**
     * q is always sent, even when empty, because only null values are dropped; a null role is left
     * out.
     */
    suspend fun adminUsers(q: String, role: Role?, page: Int): Paged<AdminUser> =
        get("admin/users", "q" to q, "role" to role, "page" to page)
    /** A 404 means the device is not registered. */
    suspend fun departmentDevice(deviceId: String): DepartmentDevice =
        get("admin/department-devices/${deviceId.encodeURLPathPart()}")
    /**
     * A POST creates the registration that departmentDevice reads back by id.
     */
    suspend fun registerDepartmentDevice(r: DepartmentDeviceRegistration): DepartmentDevice = post("admin/department-devices", r)

    // ---- shared handling ----------------------------------------------------

    private fun board(offeringId: Long, setId: Long) = "teach/offerings/$offeringId/teams/$setId"

    /**
     * Nothing else notices a forced password change, so every failure carrying that code raises the
     * session signal before it is rethrown.
     */
    private suspend inline fun <T> call(block: () -> T): T = try {
        // Only ApiException is caught, and apiCall is what produces it from the block's failures;
        // any other throwable passes through unseen.
        apiCall(block)
    } catch (e: ApiException) {
        // The signal is emitted before the rethrow, so it fires even if the caller swallows the
        // exception; other codes pass through with no signal.
        if (e.code == ApiCodes.PASSWORD_CHANGE_REQUIRED) sessionSignals.emit(SessionSignals.Signal.PasswordChangeRequired)
        throw e
    }

    /** Null query values are left out; a non-null [body] goes as JSON. */
    private suspend fun exchange(
        method: HttpMethod, path: String, body: Any?, query: Array<out Pair<String, Any?>>, etag: String? = null,
    ): HttpResponse = api.request(path) {
        // The verb is set explicitly, because a request built from only a path defaults to GET.
        this.method = method
        // parameter appends rather than replaces, and writes each non-null value with toString, so
        // a Boolean goes as true or false.
        for ((key, value) in query) parameter(key, value)
        // Only a known tag makes the read conditional.
        etag?.let { header(HttpHeaders.IfNoneMatch, it) }
        // The JSON content type lets the client's content negotiation encode body. A null body
        // sends neither type nor payload.
        if (body != null) {
            contentType(ContentType.Application.Json)
            setBody(body)
        }
    }

    /** Decodes the body as [T]; a [Unit] member only checks the status, as the server may send no body. */
    private suspend inline fun <reified T> send(method: HttpMethod, path: String, body: Any?, vararg query: Pair<String, Any?>): T =
        call {
            // query arrives as send's vararg array and is handed on as is.
            val response = exchange(method, path, body, query)
            // The Unit check needs reified T, which is why send and every wrapper over it are
            // inline.
            @Suppress("UNCHECKED_CAST")
            if (T::class == Unit::class) response.successOrThrow() as T else response.bodyOrThrow()
        }

    /**
     * Reads never send a body, and their query pairs are spread again into send's vararg.
     */
    private suspend inline fun <reified T> get(path: String, vararg query: Pair<String, Any?>): T =
        send(HttpMethod.Get, path, null, *query)
    /**
     * body defaults to null, so body-less posts such as approveAbsenceRequest need only a path.
     */
    private suspend inline fun <reified T> post(path: String, body: Any? = null): T = send(HttpMethod.Post, path, body)
    /**
     * Unlike post, put takes a non-null body, so every PUT made through it sends JSON.
     */
    private suspend inline fun <reified T> put(path: String, body: Any): T = send(HttpMethod.Put, path, body)
    private suspend inline fun <reified T> delete(path: String): T = send(HttpMethod.Delete, path, null)

    /**
     * The conditional read behind the `*IfChanged` members and [chapterPage]: 304 is [Fetched.NotModified],
     * a 2xx is [Fetched.Changed] with the response's ETag.
     */
    private suspend inline fun <reified T> fetchIfChanged(path: String, etag: String?, vararg query: Pair<String, Any?>): Fetched<T> =
        call {
            // The caller's etag becomes If-None-Match. With null the read is plain, and any 2xx
            // comes back as Changed.
            val response = exchange(HttpMethod.Get, path, null, query, etag)
            // 304 is checked first, because a not-modified reply has no body to decode.
            if (response.status == HttpStatusCode.NotModified) Fetched.NotModified
            else Fetched.Changed(response.bodyOrThrow<T>(), response.headers[HttpHeaders.ETag])
        }

    /**
     * Multipart skips exchange: submitFormWithBinaryData builds the POST and its form boundary
     * itself, and only the status is checked.
     */
    private suspend fun upload(path: String, report: ExamEventReport?, photo: ByteArray?) = call {
        api.submitFormWithBinaryData(
            path,
            formData {
                // The report part is added only when one is given, as JSON text encoded with
                // AppJson and ExamEventReport's serializer.
                report?.let {
                    // The part carries its own JSON content type, so the server can read it apart
                    // from the image.
                    append("report", AppJson.encodeToString(ExamEventReport.serializer(), it), Headers.build {
                        append(HttpHeaders.ContentType, ContentType.Application.Json.toString())
                    })
                }
                // The photo part is added only when bytes are given; reportExamEvent can therefore
                // send a report alone.
                photo?.let {
                    append("photo", it, Headers.build {
                        append(HttpHeaders.ContentType, ContentType.Image.JPEG.toString())
                        // The filename makes this a file part rather than a plain form field.
                        append(HttpHeaders.ContentDisposition, "filename=\"photo.jpg\"")
                    })
                }
            },
        ).successOrThrow()
    }
}
