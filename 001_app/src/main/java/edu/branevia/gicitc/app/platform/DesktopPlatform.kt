package edu.branevia.gicitc.app.platform

import com.russhwolf.settings.PropertiesSettings
import com.russhwolf.settings.Settings

import java.awt.Desktop
import java.io.File
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Properties
import java.util.UUID

/**
 * If the property is absent, both flags below are false.
 */
internal val osName = System.getProperty("os.name") ?: ""
internal val isWindows = osName.startsWith("Windows")
internal val isMac = osName.startsWith("Mac")

/** Writes [file] through a temp sibling + move in the same directory, atomic
 *  where the file system supports it, so readers never see a half-written file. */
internal fun replaceFile(file: File, write: (OutputStream) -> Unit) {
    file.parentFile?.mkdirs()
    // The temp file sits beside the target so the move stays on one file system. A leftover .tmp
    // from a failed run is truncated and rewritten.
    val tmp = File(file.parentFile, file.name + ".tmp")
    tmp.outputStream().use(write)
    try {
        Files.move(
            tmp.toPath(), file.toPath(),
            StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE,
        )
    } catch (_: AtomicMoveNotSupportedException) {
        // This fallback still replaces the target, but not atomically.
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }
}

private fun load(file: File): Properties = Properties().apply {
    // A missing or unreadable file yields empty or partly loaded properties instead of throwing.
    if (file.isFile) runCatching { file.inputStream().use { load(it) } }
}

/** A [Settings] persisted to a Java properties file at [file]; every change is
 *  written back best-effort, write failures are ignored. */
internal fun FileSettings(file: File): Settings =
    PropertiesSettings(load(file)) { changed ->
        runCatching { replaceFile(file) { changed.store(it, null) } }
    }

/**
 * One-way, deterministic, salted digest of the Windows
 * MachineGuid (registry) and the firmware (SMBIOS) UUID — see [DeviceInfo.machineId].
 * Only ever the SHA-256 is kept.
 */
internal fun machineId(windowsGuid: String?, firmwareUuid: String?): String? {
    // Null only when both ids are missing. One id alone still yields a result.
    if (windowsGuid.isNullOrBlank() && firmwareUuid.isNullOrBlank()) return null
    // The Windows id is trimmed and lowercased, so " ABC " and "abc" give the same id. The
    // firmware UUID is hashed as given, so a change in its case changes the result. A missing part
    // leaves an empty slot between the colons.
    val seed = "gicitc-app:${windowsGuid.orEmpty().trim().lowercase()}:${firmwareUuid.orEmpty()}"
    val digest = MessageDigest.getInstance("SHA-256").digest(seed.toByteArray(Charsets.UTF_8))
    // The first 16 bytes of the digest form the UUID.
    val bytes = ByteBuffer.wrap(digest)
    return UUID(bytes.long, bytes.long).toString()
}

/** Opens [file] in the OS's default handler (e.g. the PDF viewer). Best-effort:
 *  harmless on headless JVMs / CI, where it returns `false`. */
internal fun openFile(file: File): Boolean = runCatching {
    Desktop.getDesktop().open(file)
    true
}.getOrDefault(false)
