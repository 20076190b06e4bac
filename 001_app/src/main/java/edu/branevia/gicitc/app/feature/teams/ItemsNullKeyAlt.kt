/*
 * A function object that ignores its argument and always returns null.
 */
package edu.branevia.gicitc.app.feature.teams

object ItemsNullKeyAlt : (Any?) -> Any? {
  override fun invoke(it: Any?): Any? = null
}
