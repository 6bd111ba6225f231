package ci.mdt.mobile.security

import androidx.compose.runtime.MutableState

private fun startRecovery(model: MobileActivationModel, restore: MutableState<Boolean>) {
    // Flag is set before the model call, so it stays true even if startRecovery throws.
    restore.value = true
    model.startRecovery()
}
