package edu.branevia.gicitc.app.platform

/** The permissions the app may need to ask for. */
enum class AppPermission { CAMERA, LOCATION, NOTIFICATIONS }
