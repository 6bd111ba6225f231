/*
 * Turns the restore flag on, then clears the model's message.
 */
package ci.mdt.mobile.security

import androidx.compose.runtime.MutableState

private fun startRecovery(model: MobileActivationModel, restore: MutableState<Boolean>) {
    restore.value = true
    model.clearMessage()
}
