package edu.branevia.gicitc.app

import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import edu.branevia.gicitc.app.core.AppEnvironment
import edu.branevia.gicitc.app.di.initApp
import edu.branevia.gicitc.app.platform.AppFolder
import edu.branevia.gicitc.app.platform.DesktopWindow
import edu.branevia.gicitc.app.platform.platformModule
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.gic_logo
import java.io.RandomAccessFile
import java.nio.channels.FileLock
import org.jetbrains.compose.resources.painterResource

const val DESKTOP_APP_NAME = "GIC ITC"

/**
 * Desktop entry: the GIC ITC app in a single window.
 *
 * A lock on app.lock in the user's app folder is held for the process lifetime; when
 * another instance already holds it, this launch returns without opening a window.
 * If the lock file can't be used at all, the app still starts without the lock.
 */
fun runDesktopApp(env: AppEnvironment) {
    val lock: FileLock? = try {
        // tryLock yields null when another process holds the lock, so this launch returns before
        // any setup.
        RandomAccessFile(AppFolder.forThisUser().file("app.lock"), "rw").channel.tryLock() ?: return
    } catch (e: Exception) {
        // Any failure opening or locking the file falls back to running without the lock.
        null
    }

    // Runs only after the lock check, so a second instance never initialises.
    initApp(env, listOf(platformModule))

    application {
        val state = rememberWindowState(size = DpSize(520.dp, 900.dp))
        Window(
            // Closing is ignored while DesktopWindow is locked.
            onCloseRequest = { if (!DesktopWindow.locked) exitApplication() },
            state = state,
            title = DESKTOP_APP_NAME,
            icon = painterResource(Res.drawable.gic_logo),
        ) {
            // Keyed on the window so DesktopWindow is cleared when it goes away.
            DisposableEffect(window) {
                DesktopWindow.window = window
                DesktopWindow.state = state
                onDispose {
                    DesktopWindow.window = null
                    DesktopWindow.state = null
                }
            }
            App()
        }
    }

    // application blocks until the app exits, so the lock is held for the whole run.
    lock?.release()
}
