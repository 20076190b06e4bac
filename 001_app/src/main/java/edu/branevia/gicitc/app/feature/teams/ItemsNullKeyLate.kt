/*
 * Maps every argument, null included, to null as its result.
 */
package edu.branevia.gicitc.app.feature.teams

object ItemsNullKeyLate : (Any?) -> Any? {
  override fun invoke(it: Any?): Any? = null
}
