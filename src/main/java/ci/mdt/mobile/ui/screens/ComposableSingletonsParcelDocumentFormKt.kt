package ci.mdt.mobile.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Each content lambda captures nothing, so one shared instance serves every recomposition and
 * compares equal to itself, letting unchanged content be skipped.
 */
object `ComposableSingletons$ParcelDocumentFormKt` {
    internal val `lambda-1`: @Composable RowScope.() -> Unit = { Text("Reprendre les informations du projet") }

    internal val `lambda-2`: @Composable RowScope.() -> Unit = { Text("Choisir un logo") }

    internal val `lambda-3`: @Composable RowScope.() -> Unit = { Text("Logo DGI") }

    internal val `lambda-4`: @Composable RowScope.() -> Unit = { Text("Retirer le logo") }

    internal val `lambda-5`: @Composable RowScope.() -> Unit = { Text("Sélectionner dans le dessin") }

    internal val `lambda-6`: @Composable RowScope.() -> Unit = { Text("Importer TXT / CSV") }

    internal val `lambda-7`: @Composable RowScope.() -> Unit = { Text("Retirer") }

    /**
     * LazyItemScope content, so this runs as a list item: the title heading the vertex list.
     */
    internal val `lambda-8`: @Composable LazyItemScope.() -> Unit = {
        Text(text = "Sommets du terrain", style = MaterialTheme.typography.titleMedium)
    }

    /**
     * Without a progress value the bar is indeterminate; it fills the list width.
     */
    internal val `lambda-9`: @Composable LazyItemScope.() -> Unit = { LinearProgressIndicator(modifier = Modifier.fillMaxWidth()) }
}
