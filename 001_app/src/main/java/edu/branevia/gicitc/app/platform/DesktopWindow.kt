package edu.branevia.gicitc.app.platform

import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.window.WindowState

/**
 * Process-wide holder for the desktop Compose window, its state and the
 * window lock flag.
 */
object DesktopWindow {
    /** The live Compose window, or `null` before it is published. */
    var window: ComposeWindow? = null

    /** The window's state, or `null` before it is published. */
    var state: WindowState? = null

    /** Whether the window is currently locked; only set from within this module. */
    @Volatile
    var locked: Boolean = false
        internal set
}
