/*
 * Content-type function that gives every list item the same null type.
 */
package edu.branevia.gicitc.app.feature.teams

/**
 * Returns null for every item, whatever it is.
 */
object ItemsNullContentType : (Any?) -> Any? {
  override fun invoke(it: Any?): Any? = null
}
