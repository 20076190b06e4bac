package edu.branevia.gicitc.app.data.repo

import edu.branevia.gicitc.app.core.AppEnvironment
import edu.branevia.gicitc.app.platform.DeviceInfo

/**
 * The device side of the off-site-exam gate: whether this device supports
 * exam lockdown.
 */
fun canProctorExams(device: DeviceInfo, env: AppEnvironment): Boolean {
    return device.examLockdown
}

/** Whether the face-verification camera preflight runs. */
const val EXAM_CAMERA_CHECKS = true
