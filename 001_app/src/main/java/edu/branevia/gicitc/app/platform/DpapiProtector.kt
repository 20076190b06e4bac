/*
 * Encrypts and decrypts secrets through Windows DPAPI without ever showing a UI prompt.
 */
package edu.branevia.gicitc.app.platform

import com.sun.jna.platform.win32.Crypt32Util
import com.sun.jna.platform.win32.WinCrypt

/**
 * Windows-only [SecretProtector] backed by the DPAPI `Crypt32Util` bridge.
 */
internal class DpapiProtector : SecretProtector {
    /**
     * Both calls must pass the same entropy. Data protected with different entropy cannot be
     * unprotected here.
     */
    private val entropy = "gicitc-app".toByteArray(Charsets.UTF_8) // app-specific salt

    override fun protect(data: ByteArray): ByteArray =
        Crypt32Util.cryptProtectData(data, entropy, WinCrypt.CRYPTPROTECT_UI_FORBIDDEN, "GIC ITC", null)

    override fun unprotect(data: ByteArray): ByteArray =
        Crypt32Util.cryptUnprotectData(data, entropy, WinCrypt.CRYPTPROTECT_UI_FORBIDDEN, null)
}
