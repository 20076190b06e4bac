/*
 * Decides force updates by comparing dot-separated integer versions, with isOutdated guarding
 * compare against blank or unparseable minimums.
 */
package edu.branevia.gicitc.app.core

/** Version comparison for the force-update gate. */
object AppVersion {

    /** <0 when [a] < [b], 0 when equal, >0 when greater. Compares dot-separated integer segments. */
    fun compare(a: String, b: String): Int {
        val pa = parts(a)
        val pb = parts(b)
        val size = maxOf(pa.size, pb.size)
        for (i in 0 until size) {
            // Missing segments count as zero, so "1.0" equals "1.0.0".
            val av = pa.getOrElse(i) { 0 }
            val bv = pb.getOrElse(i) { 0 }
            if (av != bv) return av.compareTo(bv)
        }
        return 0
    }

    fun isOutdated(current: String, minimum: String?): Boolean {
        if (minimum.isNullOrBlank() || parts(minimum).isEmpty()) return false
        return compare(current, minimum) < 0
    }

    /**
     * Drops pre-release and build suffixes and skips non-numeric segments, so "1.2-beta" parses as
     * [1, 2].
     */
    private fun parts(version: String): List<Int> =
        version.trim().substringBefore('-').substringBefore('+')
            .split('.')
            .mapNotNull { it.trim().toIntOrNull() }
}
