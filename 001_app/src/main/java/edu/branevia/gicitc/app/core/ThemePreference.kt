package edu.branevia.gicitc.app.core

/**
 * The theme mode: `system` follows the device appearance, while `light` and `dark` pin it
 * regardless.
 */
enum class ThemePreference { SYSTEM, LIGHT, DARK }
