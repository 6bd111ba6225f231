package ci.mdt.mobile.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each lambda is a top-level val created once, so every screen gets the same instance. The
 * receiver type must match the slot that takes it, such as RowScope for button or chip labels.
 */
internal val tousLabel: @Composable RowScope.() -> Unit = { Text("Tous") }
internal val refreshIcon: @Composable () -> Unit = { Icon(Icons.Default.Refresh, "Actualiser") }
/**
 * The null content description marks the icon as decorative, so accessibility services skip it.
 */
internal val folderIcon: @Composable () -> Unit = { Icon(Icons.Default.Folder, null) }
internal val emptyDocumentsText: @Composable ColumnScope.() -> Unit = { Text("Aucun document produit dans ce dossier.", Modifier.padding(18.dp)) }
/**
 * The LazyItemScope receiver lets this be passed directly as item content. emptyDocumentsText can
 * be called inside because Card's content runs in a ColumnScope.
 */
internal val emptyDocumentsCard: @Composable LazyItemScope.() -> Unit = { Card { emptyDocumentsText() } }
internal val openIcon: @Composable () -> Unit = { Icon(Icons.Default.OpenInNew, "Ouvrir") }
internal val previewIcon: @Composable () -> Unit = { Icon(Icons.Default.Visibility, "Aperçu MDT") }
internal val convertIcon: @Composable () -> Unit = { Icon(Icons.Default.Public, "Convertir DXF en KML") }
internal val exportPdfIcon: @Composable () -> Unit = { Icon(Icons.Default.PictureAsPdf, "Exporter en PDF") }
internal val renameIcon: @Composable () -> Unit = { Icon(Icons.Default.Edit, "Renommer") }
internal val shareIcon: @Composable () -> Unit = { Icon(Icons.Default.Share, "Partager") }
/**
 * The error colour is read from MaterialTheme when the icon is composed, so it follows the current
 * theme.
 */
internal val deleteIcon: @Composable () -> Unit = { Icon(Icons.Default.DeleteOutline, "Supprimer", tint = MaterialTheme.colorScheme.error) }
internal val confirmDeleteText: @Composable () -> Unit = { Text("Supprimer ce document ?") }
internal val deleteLabel: @Composable RowScope.() -> Unit = { Text("Supprimer", color = MaterialTheme.colorScheme.error) }
internal val cancelLabel: @Composable RowScope.() -> Unit = { Text("Annuler") }
