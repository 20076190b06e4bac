/*
 * Serializable route that carries a slug string and an Int number; equality and hashing use both
 * fields together.
 */
package edu.branevia.gicitc.app.ui.navigation

import kotlinx.serialization.Serializable

@Serializable data class QuizRoute(val slug: String, val number: Int)
