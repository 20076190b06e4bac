package edu.branevia.gicitc.app.feature.exams

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import edu.branevia.gicitc.app.data.api.ExamEventKind
import edu.branevia.gicitc.app.data.api.ExamStatus
import edu.branevia.gicitc.app.data.repo.ExamRepository
import edu.branevia.gicitc.app.platform.LockdownSign
import edu.branevia.gicitc.app.platform.ProctorCamera
import edu.branevia.gicitc.app.platform.ProctorDevice
import edu.branevia.gicitc.app.proctor.FaceScan
import edu.branevia.gicitc.app.proctor.ProctorAnalyzer
import edu.branevia.gicitc.app.proctor.ProctorEngine
import edu.branevia.gicitc.app.proctor.ScanStep
import kotlin.time.Clock
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Owns one sitting screen: the paper itself lives in [ExamPaperSession], this
 * ViewModel adds the camera checks on top of it.
 *
 * Camera checks: [gate] is the scan of the student's face before the paper
 * opens (the starting reference) — see [FaceGate] — and [warning] surfaces the
 * camera watch's current alert (see [ProctorWatch]). The reference and the
 * portrait are dropped with the attempt ([endChecks]).
 */
class ExamPaperViewModel(
    private val examId: Long,
    private val exams: ExamRepository,
    private val clock: Clock,
    private val device: ProctorDevice?,
) : ViewModel() {

    private val session = ExamPaperSession(examId, exams, clock, viewModelScope)
    val state: StateFlow<PaperState> = session.state

    /** Whether camera checks can run at all: a device is available and the
     *  repository allows proctoring. */
    val cameraChecks: Boolean = device != null && exams.canProctor

    /** Where the starting-face scan stands — the gate over the paper. */
    private val _gate = MutableStateFlow<FaceGate>(FaceGate.Checking)
    val gate: StateFlow<FaceGate> = _gate.asStateFlow()

    /** The exam's title; empty until known. */
    private val _examTitle = MutableStateFlow("")
    val examTitle: StateFlow<String> = _examTitle.asStateFlow()

    /** The camera watch's current warning, shown over the paper. */
    private val _warning = MutableStateFlow<ExamEventKind?>(null)
    val warning: StateFlow<ExamEventKind?> = _warning.asStateFlow()

    /** Inference is kept off the main thread and runs one frame at a time. */
    private val models = Dispatchers.Default.limitedParallelism(1)
    private var engine: ProctorEngine? = null
    private var reference: FloatArray? = null
    private var portrait: ByteArray? = null

    /** Whether the paper asked for a start photo. Drives the [FaceGate.Explain]
     *  copy; `false` until known. */
    private var startPhoto = false

    /** No face was stored when the attempt was already running — the scan
     *  happens late (see [ExamPaperSession.noticed] for the flag). */
    private var scannedLate = false

    /** [camera] is handed in by the screen; [watch] runs while the attempt is
     *  open with a reference face. */
    private var camera: ProctorCamera? = null
    private var watch: ProctorWatch? = null
    private var scanning: Job? = null

    /** [engine] is loaded lazily from several coroutines (the start scan and
     *  the watch); the [Mutex] makes open-or-wait atomic so only one engine is
     *  created. */
    private val loading = Mutex()

    init {
        viewModelScope.launch {
            // One lookup decides whether the paper asks for a start photo and
            // gives its title. Best-effort — a failed lookup means no photo and
            // an empty title.
            val exam = try {
                exams.exam(examId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            startPhoto = exam?.startPhoto == true
            _examTitle.value = exam?.title ?: ""

            // A failed lookup leaves `exam` null, and such a paper opens without camera checks.
            if (!cameraChecks || exam?.proctored != true) {
                // No camera checks on this paper: open immediately.
                _gate.value = FaceGate.None
                session.open()
                return@launch
            }

            reference = exams.proctorStore.face(examId)
            // A face stored earlier for this exam is reused, so no new scan is asked for.
            if (reference != null) {
                // A face is already stored for this exam.
                _gate.value = FaceGate.None
                session.open()
                return@launch
            }

            // An attempt already running means the face is scanned late.
            scannedLate = exam?.status == ExamStatus.IN_PROGRESS
            _gate.value = FaceGate.Explain(startPhoto)
            // Load the engine ahead of the first scan; the scan loads it again
            // if this fails.
            try {
                engine()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Ignored here; the scan reports the failure.
            }
        }
        // Follow the attempt's phase to start and stop the camera checks.
        viewModelScope.launch {
            session.state.collect { follow(it) }
        }
    }

    /** Reacts to attempt transitions: the watch starts once the sitting is open
     *  with a reference face and stops with the attempt. */
    private fun follow(paper: PaperState) {
        when (paper.phase) {
            PaperPhase.Open -> if (cameraChecks && paper.proctored) {
                val known = reference
                if (known == null) {
                    // The sitting opened without a stored face: ask for a scan
                    // and flag it as late.
                    if (_gate.value == FaceGate.None) {
                        scannedLate = true
                        _gate.value = FaceGate.Explain(startPhoto)
                    }
                } else {
                    if (scannedLate) {
                        // The flag is cleared before the event is sent, so the late scan is
                        // reported once.
                        scannedLate = false
                        session.noticed(ExamEventKind.OTHER, FACE_SCANNED_LATE)
                    }
                    val portrait = portrait
                    if (portrait != null && paper.startPhotoRequired) session.startPhoto(portrait)
                    // Open can be emitted many times; the null check keeps it to a single watch.
                    if (watch == null) startWatch(known)
                }
            }
            is PaperPhase.Submitted -> endChecks()
            else -> {}
        }
    }

    private suspend fun engine(): ProctorEngine = loading.withLock {
        // Every caller is reached only after a non-null device has been seen (the `cameraChecks`
        // test, or the `device ?: return` guards), which is what the `!!` relies on.
        engine ?: device!!.engine().also { engine = it }
    }

    /** The gate's button: scan camera frames until the face scan is done. */
    fun scan() {
        val device = device ?: return
        // Presses while a scan is still running are ignored.
        if (scanning?.isActive == true) return
        _gate.value = FaceGate.Scanning()
        scanning = viewModelScope.launch {
            val analyzer = try {
                FaceScan(ProctorAnalyzer(engine()))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The engine could not be loaded, so the gate returns to Explain with `failed`
                // set.
                _gate.value = FaceGate.Explain(startPhoto, failed = true)
                return@launch
            }
            // Consecutive capture failures since the last frame. One dropped
            // frame is a hiccup; a run of them means capture is erroring on
            // every grab, so the hint must stop promising the guidance is live.
            var failures = 0
            while (analyzer.step != ScanStep.DONE) {
                val captured = camera?.photo()
                // Only missing captures count here; a frame that was captured but failed to
                // analyse resets the count.
                failures = if (captured == null) failures + 1 else 0
                if (captured != null) {
                    // Off the main thread; a frame that fails to analyse is skipped.
                    try {
                        withContext(models) { analyzer.feed(captured) }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // Skip this frame.
                    }
                }
                // The hint counts as live while fewer than two captures in a row have failed. For
                // example, null, null gives 2 and the hint is not live; one good frame resets the
                // count to 0.
                _gate.value = FaceGate.Scanning(analyzer.step, analyzer.hint, failures < SILENT_CAMERA)
                delay(SCAN_PAUSE)
            }
            val face = analyzer.reference ?: return@launch
            exams.proctorStore.saveFace(examId, face)
            reference = face
            // The portrait is kept as a JPEG at quality 80 and is sent only once an Open state
            // asks for a start photo.
            portrait = analyzer.portrait?.let { device.jpeg(it, PORTRAIT_QUALITY) }
            _gate.value = FaceGate.None
            session.open()
            // The collector below only reacts to new states, and the phase may already be Open
            // with nothing left to re-emit, so `follow` is called directly to start the watch now
            // that a reference exists.
            follow(session.state.value)
        }
    }

    /** The gate's cancel — the student steps away from the scan. */
    fun cancelScan() {
        scanning?.cancel()
        // Cancelling returns to the plain explanation, without the failed flag.
        _gate.value = FaceGate.Explain(startPhoto)
    }

    /** The screen's camera handle, passed on to a running watch. */
    fun camera(now: ProctorCamera?) {
        camera = now
        watch?.camera = now
    }

    private fun startWatch(known: FloatArray) {
        val device = device ?: return
        val watching = ProctorWatch(
            session = session,
            match = { photo ->
                try {
                    // A check that throws comes back as null instead of propagating into the
                    // watch.
                    withContext(models) { ProctorAnalyzer(engine()).check(photo, known) }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    null
                }
            },
            evidence = { photo -> device.jpeg(photo, EVIDENCE_QUALITY) },
            clock = clock,
            scope = viewModelScope,
        )
        watch = watching
        watching.camera = camera
        watching.start()
        viewModelScope.launch { watching.warning.collect { _warning.value = it } }
    }

    /** Submitted: stop all checks and erase the attempt's face data. */
    private fun endChecks() {
        watch?.stop()
        watch = null
        _warning.value = null
        // The store is only told to forget when a face or portrait was held by this screen.
        if (reference != null || portrait != null) {
            exams.proctorStore.forgetFace(examId)
        }
        reference = null
        portrait = null
        closeEngine()
    }

    /** Releases the interpreter; a fresh engine is created on demand by
     *  [engine]. */
    private fun closeEngine() {
        val open = engine ?: return
        engine = null
        // Close on the inference dispatcher: off the main thread, so a native
        // close does not block it, and after any check still running there.
        CoroutineScope(models).launch { runCatching { open.close() } }
    }

    override fun onCleared() {
        // Stop the watch and free the interpreter with the screen.
        watch?.stop()
        closeEngine()
    }

    fun retry() = session.open()

    fun choose(questionId: Long, optionId: Int) = session.choose(questionId, optionId)

    fun type(questionId: Long, text: String): Boolean = session.type(questionId, text)

    fun flush() = session.flush()

    fun showing(number: Int) = session.showing(number)

    fun left(screenOff: Boolean) = session.left(screenOff)

    /** When the session confirms a return, the watch is asked for an early
     *  check. */
    fun returned(): Boolean {
        val confirmed = session.returned() != null
        // An early check is only asked for when the session confirmed the return.
        if (confirmed) watch?.soon()
        return confirmed
    }

    /** A lockdown sign the platform cannot prevent, noticed over the paper. */
    fun noticed(sign: LockdownSign, detail: String?) {
        val kind = when (sign) {
            LockdownSign.SCREENSHOT -> ExamEventKind.SCREENSHOT
            LockdownSign.SCREEN_RECORDING -> ExamEventKind.SCREEN_RECORDING
            LockdownSign.SECOND_SCREEN -> ExamEventKind.SECOND_SCREEN
        }
        session.noticed(kind, detail)
    }

    fun submit() = session.submit()

    fun submitErrorShown() = session.submitErrorShown()

    fun leave(then: () -> Unit) {
        viewModelScope.launch {
            session.leave()
            // `then` runs only after `session.leave()` has completed.
            then()
        }
    }

    private companion object {
        /** Pause between frames of the face scan. */
        val SCAN_PAUSE = 250.milliseconds

        /** Consecutive capture failures after which the scan hint no longer
         *  counts as live. */
        const val SILENT_CAMERA = 2

        /** JPEG quality of evidence stills. */
        const val EVIDENCE_QUALITY = 70

        /** JPEG quality of the start portrait. */
        const val PORTRAIT_QUALITY = 80

        /** Why the scan had to wait until the attempt was already running. */
        const val FACE_SCANNED_LATE =
            "face scanned after the start of the attempt"
    }
}
