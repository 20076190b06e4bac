package edu.branevia.gicitc.app.platform

/** The permissions the app may need to ask for. */
internal enum class AppPermission { CAMERA, LOCATION, NOTIFICATIONS }
