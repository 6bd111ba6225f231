/*
 * Two objects hold ready-made Compose content as lambda values, with fixed French labels, Material
 * icons and empty-list messages, so that callers can pass them as slot arguments instead of
 * writing the same blocks inline. The receiver type of each value decides which slot it can fill:
 * RowScope suits button content, ColumnScope suits a Card body, LazyItemScope suits a lazy list
 * item, and the ones with no receiver suit plain icon, title or label parameters. Neither object
 * keeps any mutable state, and no value depends on call order.
 */
package ci.mdt.mobile.ui.screens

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
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Draw
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.ImageSearch
import androidx.compose.material.icons.filled.SelectAll
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each value here is built once, when the object is first used, and every caller gets the same
 * lambda instance back.
 */
internal object ComposableSingletonsCoordinateScanScreen {
    internal val addPhotoLabel: @Composable RowScope.() -> Unit = {
            Text(text = "Ajouter une photo")
    }

    /**
     * A null contentDescription marks the icon as decorative, so accessibility services do not
     * announce it.
     */
    internal val addPhotoIcon: @Composable () -> Unit = {
            Icon(imageVector = Icons.Default.AddAPhoto, contentDescription = null)
    }

    internal val drawLabel: @Composable RowScope.() -> Unit = {
            Text(text = "Dessiner")
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
            Text(text = "Annuler")
    }

    internal val addIcon: @Composable () -> Unit = {
            Icon(imageVector = Icons.Default.Add, contentDescription = null)
    }

    internal val newDrawingTitle: @Composable () -> Unit = {
            Text(text = "Nouveau dessin")
    }

    internal val drawingNameLabel: @Composable () -> Unit = {
            Text(text = "Nom du dessin")
    }

    internal val chooseLabel: @Composable RowScope.() -> Unit = {
            Text(text = "Choisir")
    }

    /**
     * The icon is fixed at 19 dp and followed by a 6 dp gap, so inside a row slot it lays out as
     * icon, gap, then the word.
     */
    internal val imagesButtonContent: @Composable RowScope.() -> Unit = {
            Icon(imageVector = Icons.Default.AddAPhoto, contentDescription = null, modifier = Modifier.size(19.dp))
            Spacer(modifier = Modifier.width(6.dp))
            Text(text = "Images")
    }

    /**
     * Unlike the other icons in this object, this one and swapXyIcon carry a description, so
     * screen readers can announce them.
     */
    internal val viewSourceImageIcon: @Composable () -> Unit = {
            Icon(imageVector = Icons.Default.ImageSearch, contentDescription = "Voir l'image source")
    }

    internal val swapXyIcon: @Composable () -> Unit = {
            Icon(imageVector = Icons.Default.SwapVert, contentDescription = "Inverser X et Y")
    }

    internal val removeLabel: @Composable RowScope.() -> Unit = {
            Text(text = "Retirer")
    }

    internal val expectedCountLabel: @Composable () -> Unit = {
            Text(text = "Nombre attendu")
    }

    internal val optionalHint: @Composable () -> Unit = {
            Text(text = "Facultatif")
    }

    internal val rereadLabel: @Composable RowScope.() -> Unit = {
            Text(text = "Relire")
    }

    internal val xLabel: @Composable () -> Unit = {
            Text(text = "X")
    }

    internal val yLabel: @Composable () -> Unit = {
            Text(text = "Y")
    }

    internal val boundaryMarkerLabel: @Composable () -> Unit = {
            Text(text = "Borne")
    }

    internal val clearXLabel: @Composable RowScope.() -> Unit = {
            Text(text = "Effacer X")
    }

    internal val clearYLabel: @Composable RowScope.() -> Unit = {
            Text(text = "Effacer Y")
    }

    /**
     * The LazyItemScope receiver matches the content lambda of a lazy list item; bodySmall is read
     * from MaterialTheme during composition, so the text follows the active theme.
     */
    internal val noRowsInFilterItem: @Composable LazyItemScope.() -> Unit = {
            Text(text = "Aucune ligne dans ce filtre.", style = MaterialTheme.typography.bodySmall)
    }

    /**
     * This uses the same layout as imagesButtonContent but leaves the icon at its default size,
     * with a 6 dp gap before the text.
     */
    internal val addPointButtonContent: @Composable RowScope.() -> Unit = {
            Icon(imageVector = Icons.Default.Add, contentDescription = null)
            Spacer(modifier = Modifier.width(6.dp))
            Text(text = "Ajouter un point")
    }

    internal val exportDxfLabel: @Composable RowScope.() -> Unit = {
            Text(text = "Exporter en DXF")
    }
}

/**
 * Every value here is a composable lambda that captures no state, so each is built once when the
 * object loads and the same instance is reused on every recomposition. The name stays apart from
 * ComposableSingletons$SurveyPointsScreenKt, which the compiler makes for SurveyPointsScreen.kt.
 */
internal object ComposableSingletonsSurveyPointsScreen {
    /**
     * A 5 dp spacer separates the select-all icon from its label in the row.
     */
    internal val selectAllButtonContent : @Composable (RowScope.() -> Unit) = {
        Icon(Icons.Default.SelectAll, contentDescription = null)
        Spacer(Modifier.width(5.dp))
        Text("Tout")
    }
    internal val selectNoneLabel : @Composable (RowScope.() -> Unit) = {
        Text("Aucun")
    }
    /**
     * The ColumnScope receiver lets this lambda serve as a Card's content; 16 dp padding insets
     * the text, and its colour comes from the theme's onSurfaceVariant.
     */
    internal val noPointsCardContent : @Composable (ColumnScope.() -> Unit) = {
        Text(
            text = "Aucun point levé. Revenez à la page Levé GNSS pour enregistrer B01, B02…Bn.",
            modifier = Modifier.padding(16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
    /**
     * noPointsCardContent is read only when this lambda runs during composition, and by then the
     * object is fully built, so the order of the two declarations does not matter.
     */
    internal val noPointsItem : @Composable (LazyItemScope.() -> Unit) = {
        Card(
            modifier = Modifier.fillMaxWidth(),
            content = noPointsCardContent
        )
    }
    /**
     * The label is drawn in the theme's error colour, which sets it apart from the plain
     * cancelLabel below.
     */
    internal val deleteLabel : @Composable (RowScope.() -> Unit) = {
        Text(
            text = "SUPPRIMER",
            color = MaterialTheme.colorScheme.error
        )
    }
    internal val cancelLabel : @Composable (RowScope.() -> Unit) = {
        Text("ANNULER")
    }
    internal val deleteIcon : @Composable () -> Unit = {
        Icon(Icons.Default.Delete, contentDescription = null)
    }
    /**
     * The text only describes the renumbering to the user; no renumbering logic lives here.
     */
    internal val deletePointMessage : @Composable () -> Unit = {
        Text("Le point sera retiré du levé. Les points suivants seront renumérotés automatiquement B01 → Bn.")
    }
    /**
     * Both export buttons put an 8 dp spacer between the icon and the upper-case text.
     */
    internal val exportCheckedPointsButtonContent : @Composable (RowScope.() -> Unit) = {
        Icon(Icons.Default.FileDownload, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("EXPORTER LES POINTS COCHÉS")
    }
    internal val checkedPointsDxfButtonContent : @Composable (RowScope.() -> Unit) = {
        Icon(Icons.Default.Draw, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("DESSIN DXF DES POINTS COCHÉS")
    }
}
