/*
 * Adapts a camera callback and passes the camera, or null, straight to viewModel.camera.
 */
package edu.branevia.gicitc.app.feature.exams

import edu.branevia.gicitc.app.platform.ProctorCamera

internal class PaperCameraHandler(private val viewModel: ExamPaperViewModel) :
    (ProctorCamera?) -> Unit {
    override fun invoke(camera: ProctorCamera?) {
        viewModel.camera(camera)
    }
}
