/*
 * Picks how the secure store's bytes are sealed. protect and unprotect must undo each other,
 * because ProtectedFileStore unseals on load exactly what it sealed on save.
 */
package edu.branevia.gicitc.app.platform

/** Seals the bytes of the secure store before they reach the disk. */
interface SecretProtector {
    fun protect(data: ByteArray): ByteArray
    fun unprotect(data: ByteArray): ByteArray

    companion object {
        /**
         * DPAPI ties the file to the Windows user. Elsewhere there is no such service here, so the
         * bytes are kept as they are and the file relies on the per-user [folder] alone.
         */
        fun forThisPlatform(folder: AppFolder): SecretProtector =
            if (isWindows) DpapiProtector() else PlainProtector(folder)
    }
}

/** Off Windows: no sealing; the app folder is made readable by its owner only. */
private class PlainProtector(folder: AppFolder) : SecretProtector {
    /**
     * The first call removes read access for everyone, and the second gives it back to the owner
     * only. Both calls are needed to leave the folder readable by its owner alone.
     */
    init {
        folder.directory.setReadable(false, false)
        folder.directory.setReadable(true, true)
    }

    override fun protect(data: ByteArray): ByteArray = data
    override fun unprotect(data: ByteArray): ByteArray = data
}
