package edu.branevia.gicitc.app.data.api

/** Session counts of one offering or a whole term: the same counts a teaching report gives. */
typealias SessionCounts = TeachingCounts
