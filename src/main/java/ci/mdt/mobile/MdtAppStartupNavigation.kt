/*
 * Leaves startup for home once startup is ready, skipped when an incoming Uri exists.
 */
package ci.mdt.mobile

import android.net.Uri
import androidx.compose.runtime.State
import androidx.navigation.NavHostController

internal fun mdtAppStartupNavigation(
    incoming: Uri?,
    nav: NavHostController,
    startupReady: State<Boolean>,
) {
    if (incoming != null) return
    if (!startupReady.value) return
    nav.navigate("home") {
        // Removes startup itself from the stack, so Back does not return to it.
        popUpTo("startup") { inclusive = true }
        launchSingleTop = true
    }
}
