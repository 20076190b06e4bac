/*
 * Serializable enum with exactly two values, NEW and DONE.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
enum class FeedbackStatus { NEW, DONE }
