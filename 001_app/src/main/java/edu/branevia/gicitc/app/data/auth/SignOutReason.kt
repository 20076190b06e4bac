package edu.branevia.gicitc.app.data.auth

/** Why a session ended. */
enum class SignOutReason { NONE, USER, EXPIRED }
