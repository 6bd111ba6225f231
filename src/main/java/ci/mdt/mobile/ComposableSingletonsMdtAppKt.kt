package ci.mdt.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Composable lambdas shared by the MdtApp screens.
 */
object ComposableSingletonsMdtAppKt {

    /**
     * Label of the "open folder" text button.
     */
    internal val openFolderLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Ouvrir le dossier")
    }

    /**
     * Label of the "open file" text button.
     */
    internal val openFileLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Ouvrir le fichier")
    }

    /**
     * Label of the "close" text button.
     */
    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Fermer")
    }

    /**
     * Check-circle icon shown once the save is done.
     */
    internal val saveDoneIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.CheckCircle, contentDescription = null)
    }

    /**
     * Title shown once the save is done.
     */
    internal val saveDoneTitle: @Composable () -> Unit = {
        Text(text = "Enregistrement terminé")
    }
}
