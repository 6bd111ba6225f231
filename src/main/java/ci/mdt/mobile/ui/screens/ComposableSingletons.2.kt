package ci.mdt.mobile.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Draw
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.SelectAll
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Every value here is a composable lambda that captures no state, so each is built once when the
 * object loads and the same instance is reused on every recomposition. The name stays apart from
 * ComposableSingletons$SurveyPointsScreenKt, which the compiler makes for SurveyPointsScreen.kt.
 */
internal object ComposableSingletonsSurveyPointsScreen {
    /**
     * The icon has no content description because the "Tout" label beside it already names the
     * action for accessibility services.
     */
    internal val `lambda$1791674981` : @Composable (RowScope.() -> Unit) = {
        Icon(Icons.Default.SelectAll, contentDescription = null)
        Spacer(Modifier.width(5.dp))
        Text("Tout")
    }
    internal val `lambda$918041614` : @Composable (RowScope.() -> Unit) = {
        Text("Aucun")
    }
    /**
     * The empty-state text uses the same B01, B02…Bn naming as recorded points.
     */
    internal val `lambda$568420982` : @Composable (ColumnScope.() -> Unit) = {
        Text(
            text = "Aucun point levé. Revenez à la page Levé GNSS pour enregistrer B01, B02…Bn.",
            modifier = Modifier.padding(16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
    internal val `lambda$-736934872` : @Composable (LazyItemScope.() -> Unit) = {
        Card(
            modifier = Modifier.fillMaxWidth(),
            content = `lambda$568420982`
        )
    }
    internal val `lambda$1254019443` : @Composable (RowScope.() -> Unit) = {
        Text(
            text = "SUPPRIMER",
            color = MaterialTheme.colorScheme.error
        )
    }
    internal val `lambda$-1441798795` : @Composable (RowScope.() -> Unit) = {
        Text("ANNULER")
    }
    internal val `lambda$-360285703` : @Composable () -> Unit = {
        Icon(Icons.Default.Delete, contentDescription = null)
    }
    internal val `lambda$1238863355` : @Composable () -> Unit = {
        Text("Le point sera retiré du levé. Les points suivants seront renumérotés automatiquement B01 → Bn.")
    }
    /**
     * The gap between icon and label is 8 dp here, while the "Tout" button uses 5 dp.
     */
    internal val `lambda$-853764402` : @Composable (RowScope.() -> Unit) = {
        Icon(Icons.Default.FileDownload, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("EXPORTER LES POINTS COCHÉS")
    }
    internal val `lambda$915092561` : @Composable (RowScope.() -> Unit) = {
        Icon(Icons.Default.Draw, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("DESSIN DXF DES POINTS COCHÉS")
    }
}
