package edu.branevia.gicitc.app.platform

import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg

import edu.branevia.gicitc.app.core.Platform

/**
 * Desktop [DeviceInfo]: identifies the PC by its Windows MachineGuid and firmware UUID.
 */
class DesktopDeviceInfo(
    firmware: Firmware?,
    /** Windows-only: HKLM\SOFTWARE\Microsoft\Cryptography MachineGuid. */
    windowsGuid: String?,
) : DeviceInfo {

    /** Resolves the firmware + MachineGuid identity for this PC. */
    constructor() : this(
        Firmware.ofThisPc(),
        // Windows MachineGuid; null elsewhere or when it can't be read.
        if (!isWindows) null else kotlin.runCatching {
            Advapi32Util.registryGetStringValue(
                WinReg.HKEY_LOCAL_MACHINE,
                "SOFTWARE\\Microsoft\\Cryptography",
                "MachineGuid",
            )
        }.getOrNull(),
    )

    /**
     * Every non-macOS host, Linux included, is reported as WINDOWS.
     */
    override val platform = if (isMac) Platform.MACOS else Platform.WINDOWS

    /**
     * Vendor + product joined; when the product already starts with the vendor, the
     * repeat is skipped. Capped at 100 characters.
     */
    override val model: String = run {
        val vendor = firmware?.manufacturer
        val product = firmware?.product
        val combined = when {
            // With vendor "Dell" and product "Dell XPS", the result is "Dell XPS". With "LENOVO"
            // and "ThinkPad", it is "LENOVO ThinkPad".
            vendor != null && product != null ->
                if (product.startsWith(vendor, ignoreCase = true)) product else "$vendor $product"
            else -> product ?: vendor ?: osName.ifBlank { "PC" }
        }
        combined.take(100)
    }

    /** BCP-47 from the JVM locale properties: "en-US", "fil-PH", "en". */
    override fun systemLanguageTag(): String {
        val language = System.getProperty("user.language").orEmpty().ifBlank { "en" }
        // Some JVMs set only user.region. A blank country yields the bare language, such as "en".
        val country = System.getProperty("user.country") ?: System.getProperty("user.region")
        return if (country.isNullOrBlank()) language else "$language-$country"
    }

    override val machineId: String? = machineId(windowsGuid, firmwareUuid = firmware?.uuid)

    /**
     * Lockdown is enabled only on Windows.
     */
    override val examLockdown = isWindows
}
