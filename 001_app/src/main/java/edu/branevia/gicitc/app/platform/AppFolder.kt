package edu.branevia.gicitc.app.platform

import java.io.File

/**
 * The folder this app keeps its files in, one per user.
 */
class AppFolder(val directory: File) {
    /**
     * Creating the folder on construction means file() paths have a parent. The mkdirs result is
     * ignored, so a failure to create it is not reported here.
     */
    init {
        directory.mkdirs()
    }

    /** A file inside the folder. */
    fun file(name: String): File = File(directory, name)

    companion object {
        fun forThisUser(): AppFolder {
            // Set to steer the folder.
            val override = System.getenv("GICITC_APP_HOME")
            // A blank value counts as unset and falls through to the per-platform default.
            if (!override.isNullOrBlank()) return AppFolder(File(override))

            val home = System.getProperty("user.home")
            val dir = when {
                // %LOCALAPPDATA%, falling back to the usual path under the home folder.
                isWindows ->
                    File(System.getenv("LOCALAPPDATA")?.takeIf { it.isNotBlank() }
                        ?: "$home\\AppData\\Local", "GicitcApp")
                isMac -> File(home, "Library/Application Support/GicitcApp")
                else -> File(home, ".gicitc-app")
            }
            return AppFolder(dir)
        }
    }
}
