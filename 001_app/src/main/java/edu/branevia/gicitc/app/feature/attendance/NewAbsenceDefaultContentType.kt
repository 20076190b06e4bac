/*
 * Gives every session row the same null content type, whatever the item.
 */
package edu.branevia.gicitc.app.feature.attendance

object NewAbsenceDefaultContentType : (Any?) -> Void? {
    override fun invoke(it: Any?): Void? = null
}
