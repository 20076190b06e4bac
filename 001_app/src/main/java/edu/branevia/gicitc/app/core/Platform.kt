package edu.branevia.gicitc.app.core

/**
 * The host OS, with the lowercase value sent in the header and the
 * uppercase name used by the API.
 */
enum class Platform(val header: String, val apiName: String) {
    /**
     * Each apiName is the upper-case form of its header value.
     */
    ANDROID(header = "android", apiName = "ANDROID"),
    IOS(header = "ios", apiName = "IOS"),
    WINDOWS(header = "windows", apiName = "WINDOWS"),
    MACOS(header = "macos", apiName = "MACOS"),
    ;

    /** True for the desktop hosts. */
    val isComputer get() = this == WINDOWS || this == MACOS
}
