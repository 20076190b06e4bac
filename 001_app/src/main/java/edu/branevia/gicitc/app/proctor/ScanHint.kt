package edu.branevia.gicitc.app.proctor

/** What to tell the candidate about the current scan picture, if anything. */
enum class ScanHint { NONE, NO_FACE, ONE_PERSON, CLOSER, LIGHT, STRAIGHT }
