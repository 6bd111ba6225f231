/*
 * Holds fixed UI pieces (a back icon, a title and two row contents) as lambda fields of one
 * singleton object, so every use shares the same instance rather than creating a new lambda.
 */
package ci.mdt.mobile.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsLicenseStatusScreen {
    @JvmField
    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ArrowBack,
            contentDescription = "Retour",
        )
    }

    /**
     * The icon's content description is null because the text beside it already labels the row,
     * and the 8 dp spacer keeps the icon and text apart.
     */
    @JvmField
    val copyDeviceCodeContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.ContentCopy,
            contentDescription = null,
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text("Copier le code appareil")
    }

    @JvmField
    val refreshStatusContent: @Composable RowScope.() -> Unit = {
        Text("Actualiser l'état")
    }

    @JvmField
    val licenseStatusTitle: @Composable () -> Unit = {
        Text("État de la licence")
    }
}
