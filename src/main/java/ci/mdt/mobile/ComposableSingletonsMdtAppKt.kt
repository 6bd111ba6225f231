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
    internal val lambda624572270: @Composable RowScope.() -> Unit = {
        Text(text = "Ouvrir le dossier")
    }

    /**
     * Label of the "open file" text button.
     */
    internal val lambda2048381553: @Composable RowScope.() -> Unit = {
        Text(text = "Ouvrir le fichier")
    }

    /**
     * Label of the "close" text button.
     */
    internal val lambda207192748: @Composable RowScope.() -> Unit = {
        Text(text = "Fermer")
    }

    /**
     * Check-circle icon shown once the save is done.
     */
    internal val lambda2114174668: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.CheckCircle, contentDescription = null)
    }

    /**
     * Title shown once the save is done.
     */
    internal val lambda1808540139: @Composable () -> Unit = {
        Text(text = "Enregistrement terminé")
    }
}
