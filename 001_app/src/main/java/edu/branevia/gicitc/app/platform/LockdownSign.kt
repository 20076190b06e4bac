/*
 * Events an exam lockdown can report to its onSign callback.
 */
package edu.branevia.gicitc.app.platform

enum class LockdownSign { SCREENSHOT, SCREEN_RECORDING, SECOND_SCREEN }
