/*
 * Confirms an email code through the API and, on success, saves the normalized address to the
 * current user.
 */
package com.drarivik.app.ui

import kotlinx.coroutines.flow.update

suspend fun SwapViewModel.verifyEmailCode(email: String, code: String, onDone: (Boolean, String) -> Unit) {
    val normalized = email.trim().lowercase()
    val (ok, msg) = api.confirmEmailVerifyCode(normalized, code.trim())
    if (ok) {
        val cur = _state.value.currentUser
        // Without a current user, a success changes no state, not even the toast.
        if (cur != null) {
            _state.update { it.copy(currentUser = cur.copy(email = normalized), toastMessage = msg) }
        }
    }
    onDone(ok, msg)
}
