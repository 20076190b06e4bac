package edu.branevia.gicitc.app.platform

import com.sun.jna.Pointer
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinUser
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

// The Windows half of the kiosk: a low-level keyboard hook that swallows the
// keys that would leave the exam (see leavesTheExam) and reports Print Screen
// to onPrintScreen.
private class KeyboardBlock(private val onPrintScreen: () -> Unit) : AutoCloseable {
    private val ready = CountDownLatch(1)

    // Written once by the hook thread before it signals `ready`, then only read.
    @Volatile private var threadId = 0

    private val thread = Thread({
        val user32 = User32.INSTANCE

        // Read inside proc but assigned only once the hook is set, so it is a var the callback
        // captures.
        var installed: WinUser.HHOOK? = null
        val proc = WinUser.LowLevelKeyboardProc { code, wParam, event ->
            if (code >= 0) {
                // Bit 0x20 of the event flags is set while Alt is held; Ctrl is polled, negative
                // meaning down.
                val alt = event.flags and 0x20 != 0
                val ctrl = user32.GetAsyncKeyState(WinUser.VK_CONTROL) < 0
                if (leavesTheExam(event.vkCode, alt, ctrl)) {
                    // Only key-down messages count, so one press calls onPrintScreen once and its
                    // release does not.
                    val pressed = wParam.toInt() == WinUser.WM_KEYDOWN || wParam.toInt() == WinUser.WM_SYSKEYDOWN
                    // A throwing callback must not escape the hook.
                    if (event.vkCode == 0x2C && pressed) runCatching { onPrintScreen() }
                    // A nonzero result swallows the key, its release included.
                    return@LowLevelKeyboardProc WinDef.LRESULT(1)
                }
            }
            // Everything else passes through to the next hook.
            user32.CallNextHookEx(
                installed, code, wParam,
                WinDef.LPARAM(Pointer.nativeValue(event.pointer)),
            )
        }

        // The hook is installed with the module handle of the running executable.
        val module = Kernel32.INSTANCE.GetModuleHandle(null)
        installed = user32.SetWindowsHookEx(
            WinUser.WH_KEYBOARD_LL, proc, module as WinDef.HINSTANCE, 0,
        )
        // Set even when installing failed, so the wait in init still ends.
        threadId = Kernel32.INSTANCE.GetCurrentThreadId()
        ready.countDown()

        // The message loop is what keeps a low-level hook alive: Windows calls
        // back by messaging this thread, and will drop the hook rather than wait
        // for a thread that has stopped listening.
        if (installed != null) {
            val message = WinUser.MSG()
            while (user32.GetMessage(message, null, 0, 0) > 0) {
                user32.TranslateMessage(message)
                user32.DispatchMessage(message)
            }
            installed?.let { user32.UnhookWindowsHookEx(it) }
        }
    }, "exam-keyboard").apply {
        // If the exam never calls close(), the hook thread must not keep the
        // process alive.
        isDaemon = true
        start()
    }

    /**
     * If the wait times out, construction carries on and threadId may still be 0.
     */
    init {
        // Waits at most two seconds for the hook thread to get going.
        ready.await(2, TimeUnit.SECONDS)
    }

    override fun close() {
        // Zero means the hook thread never signalled ready, so there is no loop to stop.
        if (threadId != 0) {
            // WM_QUIT ends the hook thread's message loop.
            User32.INSTANCE.PostThreadMessage(threadId, WinUser.WM_QUIT, WinDef.WPARAM(0), WinDef.LPARAM(0))
        }
    }
}

/**
 * Keys that would take the candidate out of the exam window: the Windows keys, Alt+Tab, Alt+Esc,
 * Alt+F4, Ctrl+Esc, and Print Screen (swallowed and reported).
 */
internal fun leavesTheExam(vkCode: Int, alt: Boolean, ctrl: Boolean): Boolean = when (vkCode) {
    0x5B, 0x5C, 0x2C -> true
    0x09, 0x73 -> alt
    0x1B -> alt || ctrl
    else -> false
}

/**
 * Locks the desktop down for a proctored paper until the result is closed: the window refuses to
 * close and, on Windows, the keys that leave the exam are swallowed (Print Screen is reported as
 * [LockdownSign.SCREENSHOT]). A second screen already attached is reported once at the start.
 */
fun examLockdown(onSign: (LockdownSign, String?) -> Unit): AutoCloseable {
    DesktopWindow.locked = true
    val keys = if (isWindows) KeyboardBlock { onSign(LockdownSign.SCREENSHOT, "print screen") } else null
    val screens = runCatching { java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.size }.getOrDefault(1)
    if (screens > 1) onSign(LockdownSign.SECOND_SCREEN, "$screens screens")
    return AutoCloseable {
        keys?.close()
        DesktopWindow.locked = false
    }
}
