/*
 * Keeps fixed composable lambdas in one singleton object, so each is built once and the same
 * instance can be reused wherever a screen needs a back icon, logo, version tag, edit icon or
 * rename-dialog text. None of them takes parameters, and the user-facing strings are in French.
 */
package ci.mdt.mobile.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import ci.mdt.mobile.R

object ComposableSingletonsCommonKt {
    internal val backIcon: @Composable () -> Unit =
        @Composable {
            Icon(Icons.Default.ArrowBack, "Retour", Modifier.size(22.dp))
        }

    internal val logoImage: @Composable () -> Unit =
        @Composable {
            // painterResource loads the drawable during composition, and the 2 dp padding insets
            // the logo inside whatever slot hosts it.
            val painter = painterResource(R.drawable.mdt_logo_mark)
            Image(painter, "Logo MDT Mobile", Modifier.padding(2.dp))
        }

    internal val versionLabel: @Composable () -> Unit =
        @Composable {
            Text(
                "2.0",
                Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium
            )
        }

    internal val editIcon: @Composable () -> Unit =
        @Composable {
            // A null content description gives accessibility services nothing to announce for this
            // icon, so the control around it has to supply the label.
            Icon(Icons.Default.Edit, null)
        }

    internal val renameDrawingTitle: @Composable () -> Unit =
        @Composable {
            Text("Renommer le dessin")
        }

    internal val drawingNameLabel: @Composable () -> Unit =
        @Composable {
            Text("Nom du dessin")
        }

    /**
     * The RowScope receiver matches the content slot of Material3 buttons, so this lambda and the
     * cancel labels can be passed directly as button content.
     */
    internal val renameLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text("Renommer")
        }

    internal val cancelLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text("Annuler")
        }

    /**
     * Draws nothing. It fills slots that require a composable but should show no content.
     */
    internal val noActions: @Composable () -> Unit = @Composable {
    }

    /**
     * Shows the same text as cancelLabel but is a separate lambda instance.
     */
    internal val otherCancelLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text("Annuler")
        }
}
