/*
 * Provides the French folder-name label and the produce and cancel button labels for a production
 * folder dialog as single shared composable lambdas.
 */
package ci.mdt.mobile.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsProductionFolderDialogKt {
    internal val folderNameLabel: @Composable () -> Unit = { Text("Nom du dossier") }

    internal val produceButtonContent: @Composable RowScope.() -> Unit = { Text("Produire") }

    internal val cancelButtonContent: @Composable RowScope.() -> Unit = { Text("Annuler") }
}
