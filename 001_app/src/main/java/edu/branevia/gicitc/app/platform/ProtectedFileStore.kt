/*
 * Keeps the secure values in memory as Properties, loaded once when the store is built. After each
 * change the whole set is written back, sealed by the protector, through replaceFile.
 */
package edu.branevia.gicitc.app.platform

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Properties

/**
 * A [SecureStore] kept in one [file] as properties sealed by [protector]. A file that cannot be
 * read or unsealed (another user's, or damaged) reads as empty, so the user signs in again.
 */
internal class ProtectedFileStore(
    private val file: File,
    private val protector: SecretProtector,
) : SecureStore {
    /**
     * Any failure while reading, unsealing or parsing falls back to an empty Properties. The next
     * put then overwrites the file with only the new value.
     */
    private val values: Properties = runCatching {
        Properties().apply { load(ByteArrayInputStream(protector.unprotect(file.readBytes()))) }
    }.getOrDefault(Properties())

    @Synchronized
    override fun get(key: String): String? = values.getProperty(key)

    @Synchronized
    override fun put(key: String, value: String) {
        values.setProperty(key, value)
        save()
    }

    @Synchronized
    override fun remove(key: String) {
        // Removing a key that is not present writes nothing.
        if (values.remove(key) != null) save()
    }

    /**
     * The full property set is stored and then sealed, and the whole file is replaced each time.
     * It is only called from the synchronized methods, so two writes never run at once.
     */
    private fun save() {
        val bytes = ByteArrayOutputStream().also { values.store(it, null) }.toByteArray()
        replaceFile(file) { it.write(protector.protect(bytes)) }
    }
}
