/*
 * Adapts a camera callback and hands the camera, or null, unchanged to viewModel.camera.
 */
package edu.branevia.gicitc.app.feature.exams

import edu.branevia.gicitc.app.platform.ProctorCamera

internal class ScanCameraHandler(private val viewModel: ExamPaperViewModel) :
    (ProctorCamera?) -> Unit {
    override fun invoke(camera: ProctorCamera?) {
        viewModel.camera(camera)
    }
}
