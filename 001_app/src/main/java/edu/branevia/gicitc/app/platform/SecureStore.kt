/*
 * Declares a string store for secrets. get returns null when no value is stored.
 */
package edu.branevia.gicitc.app.platform

/** Small secrets (tokens, the device id) kept apart from the plain settings. */
interface SecureStore {
    fun get(key: String): String?
    fun put(key: String, value: String)
    fun remove(key: String)
}
