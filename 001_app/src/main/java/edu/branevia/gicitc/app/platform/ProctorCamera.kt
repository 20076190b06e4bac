/*
 * Suspending capture of one ProctorImage, or null when none is taken.
 */
package edu.branevia.gicitc.app.platform

import edu.branevia.gicitc.app.proctor.ProctorImage

interface ProctorCamera {
    suspend fun photo(): ProctorImage?
}
