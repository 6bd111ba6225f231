/*
 * Holds a single location icon as a shared composable lambda in a singleton object, labelled by
 * its content description for accessibility services.
 */
package ci.mdt.mobile.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object ComposableSingletonsMapScreen {
    @JvmField
    val myLocationIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.MyLocation,
            contentDescription = "Ma position",
        )
    }
}
