/*
 * Holds fixed composable lambdas for a parcel document form: French button labels, a section title
 * and a full-width progress bar. Each lambda lives in an object and captures no state, so callers
 * pass the same instance on every recomposition instead of building a new one.
 */
package ci.mdt.mobile.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

object ComposableSingletonsParcelDocumentFormKt {
    /**
     * The RowScope receiver matches the content slot of Material3 buttons, which lay out their
     * content in a row.
     */
    internal val reuseProjectInfoButtonContent: @Composable RowScope.() -> Unit = { Text("Reprendre les informations du projet") }

    internal val chooseLogoButtonContent: @Composable RowScope.() -> Unit = { Text("Choisir un logo") }

    internal val dgiLogoButtonContent: @Composable RowScope.() -> Unit = { Text("Logo DGI") }

    internal val removeLogoButtonContent: @Composable RowScope.() -> Unit = { Text("Retirer le logo") }

    internal val selectInDrawingButtonContent: @Composable RowScope.() -> Unit = { Text("Sélectionner dans le dessin") }

    internal val importTxtCsvButtonContent: @Composable RowScope.() -> Unit = { Text("Importer TXT / CSV") }

    internal val removeReferencePointsButtonContent: @Composable RowScope.() -> Unit = { Text("Retirer") }

    /**
     * The LazyItemScope receiver lets this be passed straight as the content of a lazy list item,
     * and titleMedium sets it apart as a heading.
     */
    internal val verticesTitle: @Composable LazyItemScope.() -> Unit = {
        Text(text = "Sommets du terrain", style = MaterialTheme.typography.titleMedium)
    }

    /**
     * No progress value is given, so the bar is indeterminate and spans the item width.
     */
    internal val busyProgressIndicator: @Composable LazyItemScope.() -> Unit = { LinearProgressIndicator(modifier = Modifier.fillMaxWidth()) }
}
