package edu.branevia.gicitc.app.feature.exams

import kotlin.time.Duration

/** The bounded free-text the exam answer field accepts, in characters. */
const val MAX_EXAM_ANSWER = 2000

/** The most characters that may be *added at once*. */
const val MAX_TYPED_AT_ONCE = 30

/**
 * How many characters one edit added. A paste *replaces* a chosen selection, so the added run is
 * not simply the end of the text: it lands in the middle, with common text before and/or after.
 * Dropping the common prefix and suffix recovers exactly what was inserted; editing one character
 * mid-field still reads as a single-character edit rather than re-measuring the whole sentence
 * after the cursor.
 */
fun addedAtOnce(before: String, after: String): Int {
  val prefix = before.commonPrefixWith(after).length
  val sequence = before.substring(prefix)
  // The suffix is searched only past the prefix, so the two never overlap and the result is never
  // negative. "abc"→"aXbc" gives 1; a pure deletion gives 0.
  val suffix = sequence.commonSuffixWith(after.substring(prefix)).length
  return after.length - prefix - suffix
}

/** "N s" under a minute, else "M min S s". */
fun awayText(away: Duration): String {
  // Negative durations count as 0; 125 s gives "2 min 5 s".
  val total = away.inWholeSeconds.coerceAtLeast(0)
  return if (total < 60) "$total s" else "${total / 60} min ${total % 60} s"
}
