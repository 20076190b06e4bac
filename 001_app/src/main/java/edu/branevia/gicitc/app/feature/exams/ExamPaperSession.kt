package edu.branevia.gicitc.app.feature.exams

import edu.branevia.gicitc.app.core.runSuspendCatching
import edu.branevia.gicitc.app.data.api.ApiCodes
import edu.branevia.gicitc.app.data.api.ApiException
import edu.branevia.gicitc.app.data.api.ErrorMapper
import edu.branevia.gicitc.app.data.api.ErrorMessage
import edu.branevia.gicitc.app.data.api.ExamAttempt
import edu.branevia.gicitc.app.data.api.ExamAttemptStatus
import edu.branevia.gicitc.app.data.api.ExamEventKind
import edu.branevia.gicitc.app.data.api.ExamEventReport
import edu.branevia.gicitc.app.data.api.ExamQuestion
import edu.branevia.gicitc.app.data.api.ExamQuestionType
import edu.branevia.gicitc.app.data.api.UiError
import edu.branevia.gicitc.app.data.repo.ExamGateway
import edu.branevia.gicitc.app.proctor.ProctorFlag
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** The bounded free-text the exam answer field accepts, in characters. */
const val MAX_EXAM_ANSWER = 2000

/** The most characters that may be *added at once*. */
const val MAX_TYPED_AT_ONCE = 30

/**
 * How many characters one edit added. A paste *replaces* a chosen selection, so the added run is
 * not simply the end of the text: it lands in the middle, with common text before and/or after.
 * Dropping the common prefix and suffix recovers exactly what was inserted; editing one character
 * mid-field still reads as a single-character edit rather than re-measuring the whole sentence
 * after the cursor.
 */
fun addedAtOnce(before: String, after: String): Int {
  val prefix = before.commonPrefixWith(after).length
  val beforeRest = before.substring(prefix)
  // The suffix is searched only past the prefix, so the two never overlap and the result is never
  // negative. "abc"→"aXbc" gives 1; a pure deletion gives 0.
  val suffix = beforeRest.commonSuffixWith(after.substring(prefix)).length
  return after.length - prefix - suffix
}

/** "N s" under a minute, else "M min S s". */
fun awayText(away: Duration): String {
  // Negative durations count as 0; 125 s gives "2 min 5 s".
  val total = away.inWholeSeconds.coerceAtLeast(0)
  return if (total < 60) "$total s" else "${total / 60} min ${total % 60} s"
}

/**
 * The session behind an in-progress exam attempt: opens it, keeps the server's clock, saves
 * answers in the background, reports proctoring events and submits.
 *
 * Every answer change works on local state first and is saved to the server in the
 * background, one question at a time, newest answer winning. Unsaved answers stay pending and
 * are retried while the paper is active.
 */
class ExamPaperSession(
    private val examId: Long,
    private val exams: ExamGateway,
    private val clock: Clock,
    private val scope: CoroutineScope,
) {
    private val _state = MutableStateFlow(PaperState())
    val state: StateFlow<PaperState> = _state.asStateFlow()

    private var attemptId: Long = 0L
    /**
     * Conflated, so wakes sent while a drain runs collapse into one more pass.
     */
    private val wake = Channel<Unit>(Channel.CONFLATED)
    private val saving = Mutex()
    private var typing: Job? = null
    private var workers: List<Job> = emptyList()
    private var opening: Job? = null

    /**
     * Opens (or resumes) the attempt. Idempotent: a second call while loading or once open does
     * nothing.
     */
    fun open() {
        if (opening?.isActive == true || _state.value.phase is PaperPhase.Open) return
        _state.update { it.copy(phase = PaperPhase.Loading) }
        opening = scope.launch {
            runSuspendCatching { exams.start(examId) }
                .onSuccess { opened(it) }
                .onFailure { e ->
                    // Already submitted: show the result rather than an error.
                    if ((e as? ApiException)?.code == ApiCodes.EXAM_SUBMITTED) {
                        exams.submitted(examId, null)
                        _state.update { it.copy(phase = PaperPhase.Submitted()) }
                    } else {
                        _state.update { it.copy(phase = PaperPhase.Failed(ErrorMapper.map(e))) }
                    }
                }
        }
    }

    private fun opened(attempt: ExamAttempt) {
        attemptId = attempt.id
        if (attempt.submitted) {
            // Already submitted: go straight to the result.
            finished(attempt.submittedAt, attempt.submittedBy, timedOut = false)
            return
        }
        _state.update {
            it.copy(
                phase = PaperPhase.Open,
                title = attempt.title,
                instructions = attempt.instructions,
                questions = attempt.questions.sortedBy { q -> q.number },
                answers = attempt.answers.associate { a -> a.questionId to PaperAnswer(a.selected, a.text ?: "") },
                pending = emptySet(),
                deadline = attempt.deadline,
                clockOffset = offset(attempt.serverTime) ?: it.clockOffset,
                proctored = attempt.proctored,
                startPhotoRequired = attempt.proctored && attempt.startPhotoRequired,
            )
        }
        // Workers from an earlier open are stopped first, so a reopen never runs two save loops.
        workers.forEach { it.cancel() }
        val running = buildList {
            add(scope.launch { saveLoop() })
            add(scope.launch { heartbeats() })
            add(scope.launch { watchClock() })
            // Proctored attempts also drain the event queue.
            if (attempt.proctored) add(scope.launch { tellLoop() })
        }
        // report() reads this list to choose between the event loop and a direct send.
        workers = running
        // Send whatever events are already queued.
        if (attempt.proctored) tell.trySend(Unit)
    }

    /** Server time minus client time. */
    private fun offset(serverTime: kotlin.time.Instant?): Duration? =
        serverTime?.let { it - clock.now() }

    private fun question(id: Long): ExamQuestion? =
        _state.value.questions.firstOrNull { it.id == id }

    /** Picks an option; on a multiple-choice question a second tap removes it again. */
    fun choose(questionId: Long, optionId: Int) {
        val q = question(questionId) ?: return
        if (_state.value.phase !is PaperPhase.Open || !q.type.choice) return
        if (q.options.none { it.id == optionId }) return
        _state.update { s ->
            val before = s.answers[questionId]?.selected ?: emptyList()
            // Single choice replaces the answer, MULTIPLE toggles. Sorting keeps equal sets equal:
            // before [3], tapping 1 gives [1, 3], then tapping 3 gives [1].
            val after = when {
                q.type != ExamQuestionType.MULTIPLE -> listOf(optionId)
                optionId in before -> before - optionId
                else -> (before + optionId).sorted()
            }
            // Re-tapping the chosen single option changes nothing, so nothing is marked pending.
            if (after == before) {
                s
            } else {
                s.copy(
                    answers = s.answers + (questionId to PaperAnswer(selected = after)),
                    pending = s.pending + questionId,
                )
            }
        }
        // Choices save at once; only typed text waits for TYPING_PAUSE.
        wake.trySend(Unit)
    }

    /**
     * Updates a written answer and saves it after a short pause. Returns false when a proctored
     * paper refuses the change because too much text was added at once.
     */
    fun type(questionId: Long, text: String): Boolean {
        val q = question(questionId) ?: return true
        val current = _state.value
        // Ignored edits, including text over MAX_EXAM_ANSWER characters, still return true; false means only
        // the proctoring refusal.
        if (current.phase !is PaperPhase.Open || q.type.choice || text.length > MAX_EXAM_ANSWER) return true
        if (current.proctored) {
            val before = current.answers[questionId]?.text ?: ""
            // A refused change is not stored, so the previous text stays the answer.
            if (addedAtOnce(before, text) > MAX_TYPED_AT_ONCE) return false
        }
        _state.update { s ->
            if ((s.answers[questionId]?.text ?: "") == text) {
                s
            } else {
                s.copy(
                    answers = s.answers + (questionId to PaperAnswer(text = text)),
                    pending = s.pending + questionId,
                )
            }
        }
        // Each keystroke restarts the 900 ms timer; the save loop wakes 900 ms after the last one.
        // The answer is already pending, so flush or submit can save it sooner.
        typing?.cancel()
        typing = scope.launch {
            delay(TYPING_PAUSE)
            wake.trySend(Unit)
        }
        return true
    }

    /** Saves pending answers now instead of after the typing pause. */
    fun flush() {
        typing?.cancel()
        if (_state.value.pending.isNotEmpty()) wake.trySend(Unit)
    }

    /** Leaving the paper: reports it and gives pending saves and events a short time to go out. */
    suspend fun leave() {
        typing?.cancel()
        if (_state.value.phase !is PaperPhase.Open) return
        if (watching()) {
            report(ExamEventKind.LEFT_APP, serverNow(), CLOSED_IN_APP)
        }
        // Leaving waits at most LEAVE_WAIT; saves or sends still running then are abandoned here.
        withTimeoutOrNull(LEAVE_WAIT) {
            drain()
            if (_state.value.proctored) runSuspendCatching { exams.sendEvents() }
        }
    }

    private fun watching(): Boolean =
        _state.value.proctored && attemptId != 0L && active(_state.value.phase)

    /**
     * Server time in epoch milliseconds: with an offset of +5 s, a client reading t gives t + 5 s.
     */
    private fun serverNow(): Instant =
        Instant.fromEpochMilliseconds((clock.now() + _state.value.clockOffset).toEpochMilliseconds())

    private fun report(
        kind: ExamEventKind,
        at: Instant,
        detail: String?,
        score: Float? = null,
        photo: ByteArray? = null,
    ) {
        exams.queue(ExamEventReport(attemptId, kind, at, shownQuestion, detail, score?.toDouble()), photo)
        // With no loops running (before open or after finish) nothing drains the queue, so this
        // event is sent by a one-off coroutine.
        if (workers.isEmpty()) {
            scope.launch { runSuspendCatching { exams.sendEvents() } }
        } else {
            tell.trySend(Unit)
        }
    }

    // Wakes the loop that sends queued events.
    private val tell = Channel<Unit>(Channel.CONFLATED)

    private suspend fun tellLoop() {
        for (signal in tell) {
            // Retries every RETRY until sendEvents reports success.
            while (!runSuspendCatching { exams.sendEvents() }.getOrDefault(false)) delay(RETRY)
        }
    }

    private var shownQuestion: Int? = null // the 1-based number on screen

    /** The question number on screen; anything below 1 means none. */
    fun showing(number: Int) {
        shownQuestion = number.takeIf { it > 0 }
    }

    val inFront: Boolean
        get() = watching() && leftAt == null

    // An open away-record: when we left (null = in front) and how we left.
    private var leftAt: Instant? = null
    private var leftHow: String? = null

    // When the last check was made; sent with the heartbeat.
    private var checkedAt: Instant? = null

    /** Reports a proctoring flag while the paper is watched. */
    fun flagged(flag: ProctorFlag, photo: ByteArray?) {
        if (watching()) {
            report(flag.kind, serverNow(), flag.detail?.take(MAX_DETAIL), flag.score, photo)
        }
    }

    /** Records that a check was made; the time goes out with the next heartbeat. */
    fun checked() {
        if (watching()) checkedAt = serverNow()
    }

    // True while a start photo is being sent.
    private var sendingPortrait = false

    fun startPhoto(photo: ByteArray) {
        // One upload at a time, and only after an attempt is known.
        if (!_state.value.startPhotoRequired || sendingPortrait || attemptId == 0L) return
        sendingPortrait = true
        scope.launch {
            // If the paper stops being active the upload ends, startPhotoRequired stays set and
            // the flag is cleared so a later call can try again.
            while (active(_state.value.phase)) {
                val e = runSuspendCatching { exams.startPhoto(attemptId, photo) }.exceptionOrNull()
                if (e != null && retryable(e)) {
                    delay(RETRY)
                    continue
                }
                // Sent, or refused for good: stop asking for it.
                _state.update { it.copy(startPhotoRequired = false) }
                sendingPortrait = false
                return@launch
            }
            sendingPortrait = false
        }
    }

    /** Reports an event noticed while the paper is watched. */
    fun noticed(kind: ExamEventKind, detail: String? = null) {
        if (watching()) {
            report(kind, serverNow(), detail?.take(MAX_DETAIL))
        }
    }

    /** Left the app. Holds the record open until [returned]. */
    fun left(screenOff: Boolean) {
        // Only the first leave opens a record; further calls are ignored until returned().
        if (watching() && leftAt == null) {
            val now = serverNow()
            leftAt = now
            leftHow = if (screenOff) SCREEN_OFF else null
            report(ExamEventKind.LEFT_APP, now, leftHow)
        }
    }

    /** Back in the app: reports how long the student was away and returns it. */
    fun returned(): Duration? {
        val left = leftAt ?: return null
        leftAt = null
        // Clamped at zero, as serverNow() can move back when the offset changes.
        val awayFor = (serverNow() - left).coerceAtLeast(Duration.ZERO)
        // The return is reported with the time of leaving even if the phase is no longer active.
        if (_state.value.proctored && attemptId != 0L) {
            report(
                ExamEventKind.LEFT_APP,
                left,
                listOfNotNull(leftHow, "away " + awayText(awayFor)).joinToString(", "),
            )
        }
        return awayFor
    }

    private suspend fun saveLoop() {
        for (woken in wake) {
            // Keep retrying while saves fail and the paper is still active.
            while (!drain() && active(_state.value.phase)) delay(RETRY)
        }
    }

    private fun active(phase: PaperPhase) = phase is PaperPhase.Open || phase is PaperPhase.Submitting

    /** Saves pending answers until the queue is empty. True = nothing left to save. */
    private suspend fun drain(): Boolean = saving.withLock { saveChanged() }

    private suspend fun saveChanged(): Boolean {
        while (true) {
            val snapshot = _state.value
            // Once the paper is no longer active, false stops the save loop from retrying.
            if (!active(snapshot.phase)) return false
            // Questions are saved one per pass; an empty pending set means everything is saved.
            val id = snapshot.pending.firstOrNull() ?: return true
            val answer = snapshot.answers[id] ?: PaperAnswer()
            val question = snapshot.questions.firstOrNull { it.id == id }
            val choice = question?.type?.choice == true
            val failure = runSuspendCatching {
                exams.saveAnswer(
                    attemptId,
                    id,
                    if (choice) answer.selected else null,
                    if (choice) null else answer.text,
                )
            }.exceptionOrNull()
            if (failure == null) {
                _state.update { s ->
                    val current = s.answers[id] ?: PaperAnswer()
                    // Pending is cleared only when the stored answer still equals the one just
                    // sent, so an edit made during the request is sent on the next pass.
                    if (current == answer) {
                        s.copy(pending = s.pending - id, saveError = null)
                    } else {
                        // Edited while saving: the newest answer must be saved too.
                        s.copy(saveError = null)
                    }
                }
                continue
            }
            when {
                over(failure) -> {
                    closedByServer(failure)
                    return false
                }

                // Transient failure: the question stays pending and false makes the caller retry
                // after RETRY.
                retryable(failure) -> {
                    _state.update { it.copy(saveError = ErrorMapper.map(failure)) }
                    return false
                }

                else -> _state.update {
                    it.copy(pending = it.pending - id, saveError = ErrorMapper.map(failure))
                }
            }
        }
    }

    /** The attempt ended on the server: submitted elsewhere, or the clock ran out. */
    private fun over(e: Throwable): Boolean {
        val code = (e as? ApiException)?.code
        return code == ApiCodes.EXAM_SUBMITTED || code == ApiCodes.EXAM_TIME_UP
    }

    /**
     * Network errors and 5xx are transient; 4xx or an error without status is not.
     */
    private fun retryable(e: Throwable): Boolean =
        ErrorMapper.isNetwork(e) || ((e as? ApiException)?.status ?: 0) >= 500

    /**
     * Periodic liveness while the paper is open; picks up a submit made elsewhere and changes
     * to the deadline.
     */
    private suspend fun heartbeats() {
        while (true) {
            delay(HEARTBEAT)
            // Beats are skipped while submitting; a failed beat waits for the next one.
            if (_state.value.phase !is PaperPhase.Open) continue
            val beat =
                runSuspendCatching {
                    exams.heartbeat(attemptId, checkedAt)
                }.getOrNull()
            if (beat == null) continue
            if (beat.status == ExamAttemptStatus.SUBMITTED) {
                finished(
                    beat.submittedAt,
                    beat.submittedBy,
                    timedOut = beat.submittedBy == BY_TIME_UP,
                )
            } else {
                // The deadline may move while the paper is open; follow the server.
                _state.update {
                    it.copy(
                        deadline = beat.deadline ?: it.deadline,
                        clockOffset = offset(beat.serverTime) ?: it.clockOffset,
                    )
                }
            }
        }
    }

    private suspend fun watchClock() {
        while (true) {
            val current = _state.value
            if (current.phase is PaperPhase.Open) {
                // A null remaining ends this watcher; no time-up follows.
                val remaining = current.remaining(clock.now()) ?: return
                if (remaining <= Duration.ZERO) {
                    timeUp()
                    return
                }
                // Wake at the deadline or after a tick, whichever comes first.
                delay(minOf(remaining, TICK))
            } else {
                delay(TICK)
            }
        }
    }

    /** Time ran out: flush whatever was typed, then submit until it lands. */
    private suspend fun timeUp() {
        typing?.cancel()
        _state.update { it.copy(phase = PaperPhase.Submitting(timeUp = true), submitError = null) }
        // The drain result is ignored: time-up submits whatever was saved.
        drain()
        while (true) {
            runSuspendCatching { exams.submit(attemptId) }
                .onSuccess {
                    finished(it.submittedAt, it.submittedBy, timedOut = true)
                    return
                }.onFailure { e ->
                    when {
                        retryable(e) -> {
                            _state.update { it.copy(submitError = ErrorMapper.map(e)) }
                            delay(RETRY)
                        }

                        else -> {
                            // A final refusal is treated as ended by time-up, with no submit time.
                            finished(null, BY_TIME_UP, timedOut = true)
                            return
                        }
                    }
                }
        }
    }

    /** The attempt is over on the server; ask who closed it to phrase the outcome. */
    private suspend fun closedByServer(e: Throwable) {
        // Asks the server who closed it; on failure submittedAt and submittedBy stay null.
        val beat = runSuspendCatching { exams.heartbeat(attemptId) }.getOrNull()
        val timedOut = (e as? ApiException)?.code == ApiCodes.EXAM_TIME_UP || beat?.submittedBy == BY_TIME_UP
        // submittedBy falls back to BY_TIME_UP only when timed out.
        finished(beat?.submittedAt, beat?.submittedBy ?: BY_TIME_UP.takeIf { timedOut }, timedOut)
    }

    /** The student tapped submit. Flushes answers first. */
    fun submit() {
        if (_state.value.phase !is PaperPhase.Open) return
        typing?.cancel()
        _state.update { it.copy(phase = PaperPhase.Submitting(), submitError = null) }
        scope.launch {
            if (!drain()) {
                // Answers could not be saved: return to answering; the save loop keeps trying.
                _state.update {
                    // Returns to Open only if nothing else moved the phase meanwhile.
                    if (it.phase !is PaperPhase.Submitting) {
                        it
                    } else {
                        it.copy(phase = PaperPhase.Open, submitError = it.submitError ?: UiError(ErrorMessage.OFFLINE))
                    }
                }
                return@launch
            }
            runSuspendCatching { exams.submit(attemptId) }
                .onSuccess { finished(it.submittedAt, it.submittedBy, timedOut = false) }
                .onFailure { e ->
                    if (over(e)) closedByServer(e) else {
                        _state.update { it.copy(phase = PaperPhase.Open, submitError = ErrorMapper.map(e)) }
                    }
                }
        }
    }

    fun submitErrorShown() = _state.update { it.copy(submitError = null) }

    private fun finished(
        at: kotlin.time.Instant?,
        by: String?,
        timedOut: Boolean,
    ) {
        // Runs once; later closures from heartbeat, save or submit are ignored.
        if (_state.value.phase is PaperPhase.Submitted) return
        exams.submitted(examId, at)
        _state.update {
            it.copy(
                phase = PaperPhase.Submitted(at, timeUp = timedOut || by == BY_TIME_UP, byTeacher = by == BY_TEACHER),
                questions = emptyList(),
                answers = emptyMap(),
                pending = emptySet(),
                saveError = null,
                submitError = null,
            )
        }
        // The attempt is over: drop the paper's content and stop the background work.
        typing?.cancel()
        // The list is emptied before cancelling so report() sends directly from now on. This can
        // run inside one of these workers; the cancel only takes effect at its next suspension, so
        // this function still completes.
        val running = workers
        workers = emptyList()
        running.forEach { it.cancel() }
        if (_state.value.proctored) {
            // One last attempt to send queued events.
            scope.launch { runSuspendCatching { exams.sendEvents() } }
        }
    }

    companion object {
        val TYPING_PAUSE = 900.milliseconds
        val RETRY = 5.seconds
        val HEARTBEAT = 60.seconds
        val TICK = 1.seconds
        val LEAVE_WAIT = 3.seconds

        /** Values of [ExamAttempt.submittedBy]. */
        const val BY_TIME_UP = "TIME_UP"
        const val BY_TEACHER = "TEACHER"

        /** Detail reported when the app was left with the screen turned off. */
        const val SCREEN_OFF = "screen off"

        /** Detail reported when the exam was closed inside the app. */
        const val CLOSED_IN_APP = "exam closed in the app"

        /** Longest detail sent with an event. */
        const val MAX_DETAIL = 200
    }
}
