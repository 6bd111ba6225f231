/*
 * Install progress as one sealed state: ready, downloading with a percent, installing, awaiting a
 * confirmation Intent, or failed with a message.
 */
package ci.mdt.mobile.ui.screens

import android.content.Intent

sealed interface InstallState {
    data object Ready : InstallState
    data class Downloading(val percent: Int) : InstallState
    data object Installing : InstallState
    data class Confirmation(val intent: Intent) : InstallState
    data class Failed(val message: String) : InstallState
}
