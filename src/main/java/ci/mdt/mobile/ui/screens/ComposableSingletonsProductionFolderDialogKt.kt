package ci.mdt.mobile.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object `ComposableSingletons$ProductionFolderDialogKt` {
    /**
     * This takes no RowScope, so it fits a label slot rather than button content.
     */
    internal val `lambda-1`: @Composable () -> Unit = { Text("Nom du dossier") }

    internal val `lambda-2`: @Composable RowScope.() -> Unit = { Text("Produire") }

    internal val `lambda-3`: @Composable RowScope.() -> Unit = { Text("Annuler") }
}
