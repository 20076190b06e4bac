package edu.branevia.gicitc.app.feature.courses

/**
 * A [value] together with whether a refresh of it is in progress
 * ([loading]).
 */
data class Loaded<T>(val value: T, val loading: Boolean = false)
