package edu.branevia.gicitc.app.di

import edu.branevia.gicitc.app.data.device.DeviceIdentity

/** Bound reference to [DeviceIdentity.deviceId] on the given identity. */
internal class DeviceIdRef(private val identity: DeviceIdentity) : () -> String {
    /**
     * Asks the identity on every call; the id is not cached here.
     */
    override fun invoke(): String = identity.deviceId()
}
