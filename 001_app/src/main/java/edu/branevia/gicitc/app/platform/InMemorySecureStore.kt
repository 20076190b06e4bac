/*
 * Keeps SecureStore values in a plain map that lasts only as long as this object.
 */
package edu.branevia.gicitc.app.platform

class InMemorySecureStore : SecureStore {
    private val values = mutableMapOf<String, String>()
    override fun get(key: String): String? = values[key]
    override fun put(key: String, value: String) { values[key] = value }
    override fun remove(key: String) { values.remove(key) }
}
