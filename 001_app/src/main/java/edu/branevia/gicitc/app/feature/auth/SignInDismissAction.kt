package edu.branevia.gicitc.app.feature.auth

/** Dismisses the password-reset notice on the sign-in screen. */
fun SignInViewModel.signInDismissAction(): () -> Unit = ::dismissResetMessage
