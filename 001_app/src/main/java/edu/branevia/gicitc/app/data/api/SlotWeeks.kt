package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

/** Week parity a slot recurs on. */
@Serializable
enum class SlotWeeks { ALL, ODD, EVEN }
