package edu.branevia.gicitc.app.feature.inbox

/**
 * Ignores its argument and always returns null, whatever item it receives.
 */
object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(unused: Any?): Nothing? = null
}
