/*
 * Builds the Compose screens for the face check that gates an exam, and maps proctoring event
 * kinds to warning text. FaceExplainPage describes what the scan involves and shows error lines
 * from its FaceGate.Explain and cameraDenied inputs. FaceScanPage renders a FaceGate.Scanning
 * state as an instruction, a progress bar, a camera preview and a hint. Both pages hold no state
 * beyond their scroll position: the caller supplies the gate values and acts on the onScan,
 * onBack, onCancel and onCamera callbacks.
 */
package edu.branevia.gicitc.app.feature.exams

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import edu.branevia.gicitc.app.core.AppEnvironment
import edu.branevia.gicitc.app.data.api.ExamEventKind
import edu.branevia.gicitc.app.platform.ProctorCamera
import edu.branevia.gicitc.app.platform.ProctorCameraView
import edu.branevia.gicitc.app.proctor.ScanHint
import edu.branevia.gicitc.app.proctor.ScanStep
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.action_cancel
import edu.branevia.gicitc.app.resources.exams_face_back
import edu.branevia.gicitc.app.resources.exams_face_scan
import edu.branevia.gicitc.app.resources.exams_face_camera_needed
import edu.branevia.gicitc.app.resources.exams_face_failed
import edu.branevia.gicitc.app.resources.exams_face_intro
import edu.branevia.gicitc.app.resources.exams_face_intro_pc
import edu.branevia.gicitc.app.resources.exams_face_point_flags
import edu.branevia.gicitc.app.resources.exams_face_point_photos
import edu.branevia.gicitc.app.resources.exams_face_point_photos_pc
import edu.branevia.gicitc.app.resources.exams_face_point_scan
import edu.branevia.gicitc.app.resources.exams_face_point_scan_pc
import edu.branevia.gicitc.app.resources.exams_face_point_start_photo
import edu.branevia.gicitc.app.resources.exams_face_title
import edu.branevia.gicitc.app.resources.exams_scan_hint_closer
import edu.branevia.gicitc.app.resources.exams_scan_hint_light
import edu.branevia.gicitc.app.resources.exams_scan_hint_no_face
import edu.branevia.gicitc.app.resources.exams_scan_hint_one_person
import edu.branevia.gicitc.app.resources.exams_scan_hint_straight
import edu.branevia.gicitc.app.resources.exams_scan_look
import edu.branevia.gicitc.app.resources.exams_scan_look_again
import edu.branevia.gicitc.app.resources.exams_scan_no_camera
import edu.branevia.gicitc.app.resources.exams_scan_one_side
import edu.branevia.gicitc.app.resources.exams_scan_other_side
import edu.branevia.gicitc.app.resources.exams_warn_different
import edu.branevia.gicitc.app.resources.exams_warn_other
import edu.branevia.gicitc.app.resources.exams_warn_phone
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject

/** Warning text for a proctoring event, null for kinds that have no warning. */
@Composable
fun proctorWarningText(kind: ExamEventKind?): String? = when (kind) {
    // OTHER_FACE and PERSON_BEHIND share one warning, and NO_FACE and CAMERA_BLOCKED reuse the
    // scan page's hint strings. A null kind, or any kind not listed, falls to else and yields
    // null, so callers can treat null as "show nothing".
    ExamEventKind.DIFFERENT_PERSON -> stringResource(Res.string.exams_warn_different)
    ExamEventKind.OTHER_FACE, ExamEventKind.PERSON_BEHIND ->
        stringResource(Res.string.exams_warn_other)
    ExamEventKind.PHONE -> stringResource(Res.string.exams_warn_phone)
    ExamEventKind.NO_FACE -> stringResource(Res.string.exams_scan_hint_no_face)
    ExamEventKind.CAMERA_BLOCKED -> stringResource(Res.string.exams_scan_no_camera)
    else -> null
}

/**
 * Only renders; scanning and going back are left to the caller through onScan and onBack. The
 * camera-denied and failed lines are independent, so both can show at once.
 */
@Composable
fun FaceExplainPage(
    gate: FaceGate.Explain,
    cameraDenied: Boolean,
    onScan: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Padding comes after verticalScroll, so it scrolls with the content and stays inside the
    // scrolled area. Scrolling keeps the buttons reachable when the text is taller than the
    // screen.
    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(Res.string.exams_face_title), style = MaterialTheme.typography.headlineSmall)
        // Computers get their own wording for the intro and the scan/photo points.
        val computer = koinInject<AppEnvironment>().platform.isComputer
        Text(
            stringResource(if (computer) Res.string.exams_face_intro_pc else Res.string.exams_face_intro),
            style = MaterialTheme.typography.bodyLarge,
        )
        Bullet(stringResource(if (computer) Res.string.exams_face_point_scan_pc else Res.string.exams_face_point_scan))
        Bullet(stringResource(if (computer) Res.string.exams_face_point_photos_pc else Res.string.exams_face_point_photos))
        Bullet(stringResource(Res.string.exams_face_point_flags))
        // The start-photo point is shown only when the gate asks for a photo at the start.
        if (gate.startPhoto) Bullet(stringResource(Res.string.exams_face_point_start_photo))
        if (cameraDenied) Text(stringResource(Res.string.exams_face_camera_needed), color = MaterialTheme.colorScheme.error)
        if (gate.failed) Text(stringResource(Res.string.exams_face_failed), color = MaterialTheme.colorScheme.error)
        // Full-width button at 48dp height, the main action of the page.
        Button(onClick = onScan, modifier = Modifier.fillMaxWidth().height(48.dp)) { Text(stringResource(Res.string.exams_face_scan)) }
        // The column's default horizontal alignment is start, so only this button is centred.
        TextButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterHorizontally)) { Text(stringResource(Res.string.exams_face_back)) }
    }
}

/**
 * The two spaces after the bullet give a visual gap; wrapped lines are not indented under the
 * text.
 */
@Composable
private fun Bullet(text: String) = Text("•  $text", style = MaterialTheme.typography.bodyLarge)

/** Guided face scan: the current step's instruction, the camera preview and a hint on what to fix. */
@Composable
fun FaceScanPage(
    gate: FaceGate.Scanning,
    onCamera: (ProctorCamera?) -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The when is used as an expression with no else, so it must cover every ScanStep value, and
    // adding one breaks compilation here. DONE reuses the LOOK_AGAIN text, so the page still has
    // an instruction while the gate has not yet left the scanning state.
    val instruction = when (gate.step) {
        ScanStep.LOOK -> stringResource(Res.string.exams_scan_look)
        ScanStep.ONE_SIDE -> stringResource(Res.string.exams_scan_one_side)
        ScanStep.OTHER_SIDE -> stringResource(Res.string.exams_scan_other_side)
        ScanStep.LOOK_AGAIN, ScanStep.DONE -> stringResource(Res.string.exams_scan_look_again)
    }
    // The order sets priority: a missing camera overrides any face hint. With no hint, or one not
    // listed, the hint is an empty string.
    val hint = when {
        !gate.camera -> stringResource(Res.string.exams_scan_no_camera)
        gate.hint == ScanHint.NO_FACE -> stringResource(Res.string.exams_scan_hint_no_face)
        gate.hint == ScanHint.ONE_PERSON -> stringResource(Res.string.exams_scan_hint_one_person)
        gate.hint == ScanHint.CLOSER -> stringResource(Res.string.exams_scan_hint_closer)
        gate.hint == ScanHint.LIGHT -> stringResource(Res.string.exams_scan_hint_light)
        gate.hint == ScanHint.STRAIGHT -> stringResource(Res.string.exams_scan_hint_straight)
        else -> ""
    }
    // ScanStep has five values, since the when above covers them all, so dividing the ordinal by 4
    // runs the bar from 0 to 1. For example, ordinal 2 gives 0.5.
    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Progress follows the scan step.
        LinearProgressIndicator(progress = { gate.step.ordinal / 4f }, modifier = Modifier.fillMaxWidth())
        Text(instruction, textAlign = TextAlign.Center, style = MaterialTheme.typography.titleLarge)
        // The preview reports its ProctorCamera, or null, through onCamera. Width is capped at
        // 240dp with a 3:4 aspect ratio. The clip comes after sizing, so the rounded corners fit
        // the final box.
        ProctorCameraView(
            onCamera = onCamera,
            modifier = Modifier.widthIn(max = 240.dp).fillMaxWidth().aspectRatio(0.75f).clip(RoundedCornerShape(16.dp)),
        )
        // minLines = 2 reserves room for the hint even when it is empty, so the preview and Cancel
        // button do not jump when a hint appears or clears.
        Text(hint, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center, minLines = 2)
        // Cancel only calls onCancel; stopping the scan is left to the caller.
        TextButton(onClick = onCancel) { Text(stringResource(Res.string.action_cancel)) }
    }
}
