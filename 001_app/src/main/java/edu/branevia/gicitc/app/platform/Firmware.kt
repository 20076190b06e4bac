package edu.branevia.gicitc.app.platform

import com.sun.jna.Native
import com.sun.jna.win32.StdCallLibrary

// The identity of this PC's motherboard, read from the SMBIOS firmware tables
// the BIOS hands to the operating system.
class Firmware(
    val manufacturer: String?,
    val product: String?,
    val uuid: String?,
) {
    companion object {
        // The "RSMB" provider signature: the raw SMBIOS table.
        private const val RSMB = 0x52534D42

        // "To Be Filled By O.E.M." is what a brand-new board says until its maker
        // fills it in. It is no identity at all, so we record nothing.
        private val EMPTY = setOf(
            "to be filled by o.e.m.", "system manufacturer", "system product name",
            "default string", "not specified", "o.e.m.",
        )

        // Walks the raw SMBIOS tables by hand. The table is a list of structures,
        // each followed by a set of strings, and we want two string fields out of
        // type 1 (System Information). The walk ends at type 127, or when the
        // table runs out, whichever comes first.
        fun parse(raw: ByteArray): Firmware? {
            var at = 8 // the raw table opens with an 8-byte header
            // A structure needs its 4-byte header in range before it is read.
            while (at + 4 <= raw.size) {
                val type = raw[at].toInt() and 0xFF
                val length = raw[at + 1].toInt() and 0xFF
                // A length under the header size, or one running past the buffer, ends the whole
                // parse with null rather than skipping the structure.
                if (length < 4 || at + length > raw.size) return null

                // The strings follow the structure, separated by nulls and closed
                // by an empty string.
                val strings = ArrayList<String>()
                // Strings start right after the formatted part, so a structure at 8 with length 27
                // has its strings from 35.
                var end = at + length
                while (end < raw.size && raw[end] != 0.toByte()) {
                    val start = end
                    while (end < raw.size && raw[end] != 0.toByte()) end++
                    strings.add(String(raw, start, end - start, Charsets.ISO_8859_1))
                    end++
                }
                // With no strings the structure still ends in two nulls; otherwise the loop has
                // already passed the last string's null and one more closes the set.
                end += if (strings.isEmpty()) 2 else 1 // the structure's terminating null

                // The first type 1 structure decides the result; later ones are never read.
                if (type == 1) {
                    // A field is a one-based index into the strings, and zero means
                    // the maker never filled it. It may also point past the end of
                    // the set, which a badly made table does.
                    fun text(offset: Int): String? {
                        // Offsets count from the structure start: 4 holds the manufacturer index,
                        // 5 the product index.
                        if (length <= offset) return null // too short to have the field
                        // Index 0 becomes -1, which getOrNull turns into null.
                        val text = strings.getOrNull((raw[at + offset].toInt() and 0xFF) - 1)
                            ?.trim() ?: return null
                        return text.takeIf { it.isNotEmpty() && it.lowercase() !in EMPTY }
                    }

                    return Firmware(
                        manufacturer = text(4),
                        product = text(5),
                        // The UUID is the 16 bytes at offset 8. All-zeros and
                        // all-ones are the two faces of "nobody entered it".
                        uuid = if (length >= 25) {
                            // The bytes are written in table order as 32 lowercase hex digits,
                            // with no dashes.
                            val bytes = raw.copyOfRange(at + 8, at + 24)
                            if (bytes.all { it == 0.toByte() } ||
                                bytes.all { it == 0xFF.toByte() }) null else
                                bytes.joinToString("") { "%02x".format(it) }
                        } else null,
                    )
                }
                if (type == 127) return null // end-of-table structure
                at = end
            }
            return null
        }

        fun ofThisPc(): Firmware? {
            if (!isWindows) return null
            // Any failure loading or calling the library gives null instead of an exception.
            return runCatching {
                val kernel = Native.load("kernel32", FirmwareTables::class.java)
                // A null buffer asks only for the size; the second call fills the buffer.
                val size = kernel.GetSystemFirmwareTable(RSMB, 0, null, 0)
                if (size <= 0) return null
                val raw = ByteArray(size)
                if (kernel.GetSystemFirmwareTable(RSMB, 0, raw, size) <= 0) return null
                parse(raw)
            }.getOrNull()
        }
    }

    private interface FirmwareTables : StdCallLibrary {
        fun GetSystemFirmwareTable(provider: Int, id: Int, buffer: ByteArray?, size: Int): Int
    }
}
