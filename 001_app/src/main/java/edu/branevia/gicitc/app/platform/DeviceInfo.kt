package edu.branevia.gicitc.app.platform

import edu.branevia.gicitc.app.core.Platform

// Device + shell services; implemented per platform.
interface DeviceInfo {
    /** Platform name, e.g. ANDROID/DESKTOP/WEB */
    val platform: Platform
    /** Device model / OS name */
    val model: String
    /** system language - BCP 47 language tag */
    fun systemLanguageTag(): String
    // Exam-lockdown: hard window lock.
    /** default false – platforms that don't override this never lock the host */
    val examLockdown get() = false

    /**
     * Opaque, stable per-machine identifier in the form of a UUID, or null
     * where none is available.
     *
     * Desktop: one-way SHA-256 of the OS hardware id (Windows MachineGuid /
     * SMBIOS UUID). Nothing is recoverable from it. Default null.
     */
    val machineId: String? get() = null
}
