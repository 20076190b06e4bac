package edu.branevia.gicitc.app.feature.auth

/**
 * Reference to [ChangePasswordViewModel.signOut] for the change-password screen.
 */
fun ChangePasswordViewModel.changePasswordSignOutAction(): () -> Unit = ::signOut
