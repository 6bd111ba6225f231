/*
 * Polls every 40 ms while the CAD import runs, then opens the workspace unless it failed.
 */
package ci.mdt.mobile.ui.screens

import ci.mdt.mobile.MdtViewModel
import kotlinx.coroutines.delay

internal suspend fun awaitCadImport(vm: MdtViewModel, onWorkspace: () -> Unit) {
    while (vm.cadImport.value.running) delay(40)
    if (vm.cadImport.value.error == null) onWorkspace()
}
