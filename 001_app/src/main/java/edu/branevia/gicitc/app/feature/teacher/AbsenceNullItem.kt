/*
 * Content-type function that returns null for every item it is given.
 */
package edu.branevia.gicitc.app.feature.teacher

object AbsenceNullItem : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
