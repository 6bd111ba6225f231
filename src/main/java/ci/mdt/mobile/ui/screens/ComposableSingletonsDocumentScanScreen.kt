/*
 * Holds fixed composable lambdas for the document scan screen: button labels, titles, dialog texts
 * and icons, all with French text literals. Each lambda is built once as a property value, so
 * callers can pass the same instance on every recomposition instead of a new one. The receiver
 * type shows where each one fits: RowScope for row-based slots such as button content, a plain ()
 * -> Unit for slots with no receiver, and LazyItemScope for a lazy list item. Only
 * prepareDocumentCard uses another member: it passes prepareDocumentCardContent to a Card. None of
 * the members holds mutable state.
 */
package ci.mdt.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.DocumentScanner
import androidx.compose.material.icons.filled.RotateLeft
import androidx.compose.material.icons.filled.RotateRight
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared, stateless composable contents used by the document scan screen.
internal object ComposableSingletonsDocumentScanScreen {
    internal val newButtonContent: @Composable RowScope.() -> Unit = {
        Text("Nouveau")
    }

    /**
     * A 6dp Spacer separates the icon from the label. The icon's contentDescription is null, so
     * accessibility services read only the text that follows.
     */
    internal val scanButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.DocumentScanner, null)
        Spacer(Modifier.width(6.dp))
        Text("Scanner")
    }

    /**
     * Unlike scanButtonContent, this has no Spacer, so any gap between the icon and "Ajouter"
     * depends on the row that hosts it.
     */
    internal val addButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Add, null)
        Text("Ajouter")
    }

    /**
     * The ColumnScope receiver matches the content parameter of Card, which is why
     * prepareDocumentCard can pass this lambda directly. The inner Column adds 20dp of padding and
     * a 10dp gap between each of the icon, title and body text.
     */
    internal val prepareDocumentCardContent: @Composable ColumnScope.() -> Unit = {
        Column(
            Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The icon is 40dp and tinted with the theme's primary color, so it follows the active
            // MaterialTheme.
            Icon(
                Icons.Default.Description,
                null,
                Modifier.size(40.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Text("Pr\u00e9parer le document", style = MaterialTheme.typography.titleMedium)
            Text("Choisissez le rendu des nouvelles pages, puis num\u00e9risez ou importez un document. Vous pouvez modifier le rendu de chaque page avant l\u2019export.")
        }
    }

    /**
     * The LazyItemScope receiver lets this be used directly as a lazy list item, and fillMaxWidth
     * stretches the card across the item's width.
     */
    internal val prepareDocumentCard: @Composable LazyItemScope.() -> Unit = {
        Card(
            Modifier.fillMaxWidth(),
            content = prepareDocumentCardContent,
        )
    }

    internal val closeAddPagesButtonContent: @Composable RowScope.() -> Unit = {
        Text("Fermer")
    }

    /**
     * This has no RowScope receiver, unlike the button contents, so it fits slots that take a
     * plain composable, such as a title.
     */
    internal val addPagesTitle: @Composable () -> Unit = {
        Text("Ajouter des pages")
    }

    internal val smartScanButtonContent: @Composable RowScope.() -> Unit = {
        Text("Scanner intelligent")
    }

    internal val galleryButtonContent: @Composable RowScope.() -> Unit = {
        Text("Galerie \u00b7 plusieurs images")
    }

    internal val takePhotoButtonContent: @Composable RowScope.() -> Unit = {
        Text("Prendre une photo")
    }

    internal val newDocumentButtonContent: @Composable RowScope.() -> Unit = {
        Text("Nouveau document")
    }

    /**
     * Same text as cancelNewDocumentButtonContent but kept separate, so changing one button's
     * label leaves the other unchanged.
     */
    internal val cancelJobButtonContent: @Composable RowScope.() -> Unit = {
        Text("Annuler")
    }

    internal val newDocumentTitle: @Composable () -> Unit = {
        Text("Nouveau document ?")
    }

    /**
     * Warns that the current draft will be replaced while documents already exported stay
     * available.
     */
    internal val newDocumentText: @Composable () -> Unit = {
        Text("Le brouillon courant sera remplac\u00e9. Les documents d\u00e9j\u00e0 export\u00e9s restent disponibles.")
    }

    internal val createDocumentButtonContent: @Composable RowScope.() -> Unit = {
        Text("Cr\u00e9er le document")
    }

    internal val cancelNewDocumentButtonContent: @Composable RowScope.() -> Unit = {
        Text("Annuler")
    }

    internal val exportDocumentTitle: @Composable () -> Unit = {
        Text("Exporter le document")
    }

    internal val documentNameLabel: @Composable () -> Unit = {
        Text("Nom du document")
    }

    /**
     * An icon with no visible text, so "Fermer" is passed as its contentDescription for
     * accessibility. The rotate and page-chevron icons below follow the same pattern.
     */
    internal val closeExportIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, "Fermer")
    }

    internal val recenterButtonContent: @Composable RowScope.() -> Unit = {
        Text("Recentrer")
    }

    /**
     * An icon-only row content. The contentDescription is its only label.
     */
    internal val rotateLeftIcon: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.RotateLeft, "Tourner \u00e0 gauche")
    }

    internal val rotateRightIcon: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.RotateRight, "Tourner \u00e0 droite")
    }

    internal val cropButtonContent: @Composable RowScope.() -> Unit = {
        Text("Recadrer")
    }

    /**
     * Unlike the rotate icons, this has no RowScope receiver, so it fits slots that take a plain
     * composable.
     */
    internal val previousPageIcon: @Composable () -> Unit = {
        Icon(Icons.Default.ChevronLeft, "Page pr\u00e9c\u00e9dente")
    }

    /**
     * "Annuler retouche" is a different label from the plain "Annuler" used by
     * cancelJobButtonContent and cancelNewDocumentButtonContent.
     */
    internal val undoEditButtonContent: @Composable RowScope.() -> Unit = {
        Text("Annuler retouche")
    }

    internal val originalButtonContent: @Composable RowScope.() -> Unit = {
        Text("Original")
    }

    internal val nextPageIcon: @Composable () -> Unit = {
        Icon(Icons.Default.ChevronRight, "Page suivante")
    }

    /**
     * Separate from closeAddPagesButtonContent; editing either one does not change the other.
     */
    internal val closePageEditorButtonContent: @Composable RowScope.() -> Unit = {
        Text("Fermer")
    }
}
