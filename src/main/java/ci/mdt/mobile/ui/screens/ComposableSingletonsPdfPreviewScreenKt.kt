/*
 * Supplies the left and right chevron icons for paging backward and forward in a PDF preview, each
 * kept as one reusable composable with a French content description for accessibility services.
 */
package ci.mdt.mobile.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object ComposableSingletonsPdfPreviewScreenKt {
    internal val previousPageIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.ChevronLeft, contentDescription = "Page précédente")
    }

    internal val nextPageIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.ChevronRight, contentDescription = "Page suivante")
    }
}
