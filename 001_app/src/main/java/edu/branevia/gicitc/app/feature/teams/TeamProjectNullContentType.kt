/*
 * Content-type function returning null for every item, whatever it is.
 */
package edu.branevia.gicitc.app.feature.teams

object TeamProjectNullContentType : (Any?) -> Any? {
    override operator fun invoke(item: Any?): Nothing? = null
}
