/*
 * Defines the activation screen's button and label contents as top-level composable lambdas, so
 * each is created once rather than on every recomposition. Button contents take a RowScope
 * receiver, so they can only be invoked inside a row-based slot such as a Button's content.
 */
package ci.mdt.mobile.security

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Contenu des boutons et libellés de l'écran d'activation de licence. */

internal val copyDeviceCodeButtonContent: (@Composable RowScope.() -> Unit) = {
    Icon(Icons.Default.ContentCopy, contentDescription = null)
    Spacer(Modifier.width(8.dp))
    Text("Copier le code appareil")
}

/**
 * The icon has a null contentDescription, so screen readers rely on the adjacent Text; the 8 dp
 * Spacer separates icon and text.
 */
internal val importFileButtonContent: (@Composable RowScope.() -> Unit) = {
    Icon(Icons.Default.UploadFile, contentDescription = null)
    Spacer(Modifier.width(8.dp))
    Text("Importer un fichier .mdtlic")
}

/**
 * Has no receiver, so it fits any plain () -> Unit slot.
 */
internal val pasteCodeLabel: (@Composable () -> Unit) = {
    Text("Ou coller le code de licence")
}

internal val pasteCodeHintText: (@Composable () -> Unit) = {
    Text("Collez le code si votre licence vous a été envoyée sous forme de texte.")
}

internal val activateButtonContent: (@Composable RowScope.() -> Unit) = {
    Icon(Icons.Default.Key, contentDescription = null)
    Spacer(Modifier.width(8.dp))
    Text("Activer MDT Mobile")
}

/**
 * Text only, with no icon or Spacer.
 */
internal val backToOnlineButtonContent: (@Composable RowScope.() -> Unit) = {
    Text("Retour à la demande en ligne")
}
