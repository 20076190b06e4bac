/*
 * Returns one device ID per instance, cached after the first call and taken from machineId, the
 * secure store, or a newly stored random UUID, in that order.
 */
package edu.branevia.gicitc.app.data.device

import edu.branevia.gicitc.app.platform.SecureStore
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

class DeviceIdentity(
    private val secureStore: SecureStore,
    private val machineId: String? = null,
) {
    private var cached: String? = null

    @OptIn(ExperimentalUuidApi::class)
    fun deviceId(): String {
        cached?.let { return it }
        // The store is written only when machineId and the stored value are both null.
        val id = machineId ?: secureStore.get(KEY) ?: Uuid.random().toString().also { secureStore.put(KEY, it) }
        cached = id
        return id
    }

    private companion object {
        const val KEY = "device.id"
    }
}
