/*
 * Shows the current project's points as a checkable list and exports the checked subset.
 * SurveyPointsScreen reads the project from the view model and keeps the checked point ids in
 * remembered state. It passes per-point check and delete callbacks to SelectableSurveyPointCard,
 * and passes the export callbacks to SurveySelectionExportCard, which only decides which buttons
 * are enabled. Exports write timestamped files into the project's Exports/Leve folder through
 * SurveyExporter. Deleting a point renumbers the remaining points from 1 and moves the selection
 * onto the new ids, and borneLabel gives the shared B-number text used by the cards and the delete
 * dialog.
 */
package ci.mdt.mobile.ui.screens

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ci.mdt.mobile.MdtViewModel
import ci.mdt.mobile.cad.SurveyExporter
import ci.mdt.mobile.geo.GeoMath
import ci.mdt.mobile.model.Borne
import ci.mdt.mobile.security.MobileFeature
import ci.mdt.mobile.security.mobileFeatureEnabled
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.atan2
import kotlin.math.hypot

/**
 * Screen composable; onBack is only handed to the header. The selection is stored as point ids
 * rather than Borne objects, so it survives the list being replaced. The list of checked points is
 * rebuilt from bornes on every recomposition.
 */
@Composable
fun SurveyPointsScreen(vm: MdtViewModel, onBack: () -> Unit) {
    // Read once per composition and used twice: to add a DXF file to the points export, and to
    // decide whether the drawing export button is shown at all.
    val cadExportEnabled = mobileFeatureEnabled(MobileFeature.CAD_EXPORT)
    val context = LocalContext.current
    val project by vm.current.collectAsState()
    // With no open project this is empty, so the screen falls to its empty-state item and hides
    // the export card.
    val bornes = project?.bornes.orEmpty()
    // A snapshot state list, so adding or removing an id recomposes the counters, the export
    // buttons and every checkbox.
    val selectedIds = remember { mutableStateListOf<Int>() }
    // Holds the project id whose full selection has already been applied, so later runs of the
    // effect for the same project only prune the selection instead of re-checking everything.
    var initializedProject by remember { mutableStateOf<String?>(null) }
    // A non-null value opens the delete confirmation dialog for that point.
    var pendingDelete by remember { mutableStateOf<Borne?>(null) }

    // A newly opened project starts fully selected; otherwise only ids that no longer exist are dropped.
    LaunchedEffect(project?.id, bornes.map { it.id }) {
        val projectId = project?.id

        // The effect key includes the id list, so it also reruns after a point is added or
        // deleted. In the same project the else branch only removes ids, so a newly added point
        // starts unchecked.
        if (projectId != null && initializedProject != projectId) {
            selectedIds.clear()
            selectedIds.addAll(bornes.map { it.id })
            initializedProject = projectId
        } else {
            val availableIds = bornes.map { it.id }.toSet()
            selectedIds.removeAll { it !in availableIds }
        }
    }

    // Filtering bornes rather than mapping selectedIds keeps survey order regardless of check
    // order: ticking B03 and then B01 still exports B01 before B03.
    val selected = bornes.filter { it.id in selectedIds }

    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        MdtHeader("Points levés", "Sélection, contrôle et export", onBack)
        LazyColumn(
            Modifier.fillMaxSize().navigationBarsPadding(),
            contentPadding = PaddingValues(start = 12.dp, top = 10.dp, end = 12.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            item {
                Card(Modifier.fillMaxWidth()) {
                    Column(
                        Modifier.padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        Row(
                            Modifier.fillMaxWidth(),
                            Arrangement.SpaceBetween,
                            Alignment.CenterVertically
                        ) {
                            Column(Modifier.weight(1f)) {
                                Text(
                                    "LISTE DES POINTS",
                                    style = MaterialTheme.typography.titleLarge,
                                    fontWeight = FontWeight.Bold
                                )
                                // The French plural "s" is added only above 1, so both 0 and 1
                                // read as singular.
                                Text(
                                    "${selected.size} sélectionné${if (selected.size > 1) "s" else ""} sur ${bornes.size}",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                            Surface(
                                shape = RoundedCornerShape(50),
                                color = MaterialTheme.colorScheme.secondaryContainer
                            ) {
                                Text(
                                    "${selected.size}/${bornes.size}",
                                    Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                                    color = MaterialTheme.colorScheme.onSecondaryContainer,
                                    style = MaterialTheme.typography.labelLarge
                                )
                            }
                        }
                        Row(
                            Modifier.fillMaxWidth(),
                            Arrangement.spacedBy(8.dp),
                            Alignment.Top
                        ) {
                            // Clearing before adding all ids replaces the selection, so pressing
                            // this twice never duplicates ids.
                            OutlinedButton(
                                onClick = {
                                    selectedIds.clear()
                                    selectedIds.addAll(bornes.map { it.id })
                                },
                                Modifier.weight(1f),
                                enabled = bornes.isNotEmpty()
                            ) { Text("Tout sélectionner") }
                            // Disabled when nothing is checked, since there is nothing to clear.
                            OutlinedButton(
                                onClick = { selectedIds.clear() },
                                Modifier.weight(1f),
                                enabled = selectedIds.isNotEmpty()
                            ) { Text("Tout désélectionner") }
                        }
                        Text(
                            "Cochez uniquement les points à utiliser. Les exports suivent cette sélection et conservent l’ordre du levé.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
            // The export card exists only when the project has at least one point.
            if (bornes.isNotEmpty()) {
                item {
                    // Both callbacks use the `selected` list captured in this composition, but
                    // they re-read vm.current.value at click time to get the project id. Each
                    // returns early without a message when its precondition fails.
                    SurveySelectionExportCard(
                        selectedCount = selected.size,
                        cadExport = cadExportEnabled,
                        onExportPoints = {
                            val project = vm.current.value
                            if (selected.isEmpty() || project == null) return@SurveySelectionExportCard
                            runCatching {
                                // Files go under the project's folder in Exports/Leve. The mkdirs
                                // result is not checked; any later write failure is caught by
                                // runCatching and shown as a toast.
                                val dir = File(vm.projectStore().projectDir(project.id), "Exports/Leve")
                                dir.mkdirs()
                                // Second-resolution stamp in year-month-day_hour-minute-second
                                // order, with Locale.US so the digits stay ASCII. All files from
                                // one click share this stamp.
                                val stamp = SimpleDateFormat(
                                    "yyyyMMdd_HHmmss",
                                    Locale.US
                                ).format(Date())
                                // The DXF File object is always built, but it is written only when
                                // CAD export is enabled.
                                val txt = File(dir, "POINTS_SELECTION_$stamp.txt")
                                val csv = File(dir, "POINTS_SELECTION_$stamp.csv")
                                val dxf = File(dir, "POINTS_SELECTION_$stamp.dxf")
                                SurveyExporter.exportTxt(txt, selected)
                                SurveyExporter.exportCsv(csv, selected)
                                if (cadExportEnabled) {
                                    // Passes true here, while the drawing-only export below calls
                                    // the same method with false for the same kind of selection.
                                    SurveyExporter.exportDxf(dxf, selected, true)
                                }
                                // Reports the DXF when it exists, otherwise the CSV, together with
                                // the folder. The last argument matches the number of files just
                                // written: 3 with CAD export, 2 without.
                                vm.announceSaved(
                                    "${selected.size} point(s) sélectionné(s) exporté(s)",
                                    if (cadExportEnabled) dxf else csv,
                                    dir,
                                    if (cadExportEnabled) 3 else 2
                                )
                            }.onFailure {
                                // Falls back to a generic message when the exception carries none.
                                Toast.makeText(context, it.message ?: "Export impossible", Toast.LENGTH_LONG)
                                    .show()
                            }
                        },
                        onExportDrawing = {
                            val project = vm.current.value
                            if (selected.size < 2 || project == null) {
                                // Uses the same minimum of two points as the drawing button's
                                // enabled rule.
                                return@SurveySelectionExportCard
                            }
                            runCatching {
                                val dir = File(vm.projectStore().projectDir(project.id), "Exports/Leve")
                                dir.mkdirs()
                                val stamp = SimpleDateFormat(
                                    "yyyyMMdd_HHmmss",
                                    Locale.US
                                ).format(Date())
                                // The DESSIN_ prefix keeps this file apart from the
                                // POINTS_SELECTION_ files, even when both exports run in the same
                                // second.
                                val dxf = File(dir, "DESSIN_SELECTION_$stamp.dxf")
                                SurveyExporter.exportDxf(dxf, selected, false)
                                vm.announceSaved(
                                    "Dessin DXF de ${selected.size} point(s) sélectionné(s)",
                                    dxf,
                                    dir,
                                    1
                                )
                            }.onFailure {
                                // Failures of the drawing export get their own fallback text,
                                // separate from the points export.
                                Toast.makeText(
                                    context,
                                    it.message ?: "Export DXF impossible",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                    )
                }
            }
            if (bornes.isEmpty()) {
                item {
                    ConfirmationDialog("Aucun point", "Commencez une nouvelle séquence pour enregistrer un levé.", "i")
                }
            } else itemsIndexed(bornes, key = { _, borne -> borne.id }) { index, borne ->
                val previous = bornes.getOrNull(index - 1)
                // `previous` is the neighbouring point in the full list, not the previously
                // checked one. The distance and azimuth shown therefore do not change when the
                // selection changes.
                SelectableSurveyPointCard(
                    borne = borne,
                    previous = previous,
                    selected = borne.id in selectedIds,
                    onSelectedChange = { checked ->
                        if (checked) {
                            // The membership check keeps each id in the list at most once.
                            if (borne.id !in selectedIds) selectedIds.add(borne.id)
                        } else {
                            selectedIds.remove(borne.id)
                        }
                    },
                    onDelete = { pendingDelete = borne }
                )
            }
        }
    }

    // Example: ids 1..4 with 2 and 4 checked; deleting 2 leaves survivors 1, 3, 4. Only survivor
    // index 2 (old id 4) is checked, so the new selection is {3}, and the saved ids become 1, 2,
    // 3. The selection is replaced after updateBornes, so when the effect reruns with the new id
    // list it finds nothing to prune.
    pendingDelete?.let { borne ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        val survivors = bornes.filter { it.id != borne.id }
                        // Remaining points are renumbered from 1, so the selection is mapped onto the new ids.
                        val newSelection = survivors.mapIndexedNotNull { index, survivor ->
                            if (survivor.id in selectedIds) index + 1 else null
                        }

                        vm.updateBornes(
                            survivors.mapIndexed { index, survivor ->
                                survivor.copy(id = index + 1)
                            }
                        )

                        selectedIds.clear()
                        selectedIds.addAll(newSelection)
                        pendingDelete = null
                    }
                ) { Text("Supprimer") }
            },
            dismissButton = { TextButton(onClick = { pendingDelete = null }) { Text("Annuler") } },
            icon = { Text("!") },
            title = { Text("Supprimer ${borneLabel(borne.id)} ?") },
            text = {
                Text(
                    "La numérotation des points suivants sera ajustée automatiquement pour conserver un ensemble cohérent."
                )
            }
        )
    }
}

/**
 * Stateless card that only reflects selectedCount. The points export needs at least one checked
 * point. The drawing export needs at least two and exists only when cadExport is true. The
 * callbacks repeat these checks themselves.
 */
@Composable
private fun SurveySelectionExportCard(
    selectedCount: Int,
    cadExport: Boolean,
    onExportPoints: () -> Unit,
    onExportDrawing: () -> Unit
) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                "EXPORT DE LA SÉLECTION",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold
            )
            // Same singular/plural rule as the header counter: the "s" appears only above one
            // point.
            Text(
                if (selectedCount == 0) {
                    "Cochez au moins un point pour exporter."
                } else {
                    "$selectedCount point${if (selectedCount > 1) "s" else ""} seront utilisés. Les points non cochés sont exclus."
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            Button(
                onClick = onExportPoints,
                Modifier.fillMaxWidth(),
                enabled = selectedCount >= 1
            ) {
                Text(
                    "EXPORTER LES POINTS SÉLECTIONNÉS"
                )
            }
            // Lists the same formats that the points export callback writes, depending on the same
            // flag.
            Text(
                if (cadExport) {
                    "Exportez les points sélectionnés en TXT, CSV et DXF."
                } else {
                    "Exportez les points sélectionnés en TXT et CSV."
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            // Without CAD export, neither the drawing button nor its hint is shown.
            if (cadExport) {
                OutlinedButton(
                    onClick = onExportDrawing,
                    Modifier.fillMaxWidth(),
                    enabled = selectedCount >= 2
                ) {
                    Text("EXPORTER LE DESSIN DXF")
                }
                Text(
                    if (selectedCount >= 2) {
                        "La polyligne relie uniquement les points cochés, dans leur ordre B01 → Bn."
                    } else {
                        "Il faut au moins 2 points cochés pour créer une polyligne DXF."
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/**
 * One point row. Tapping the card or its checkbox both go through onSelectedChange: the card
 * passes the negated current state, and the checkbox passes its new value.
 */
@Composable
internal fun SelectableSurveyPointCard(
    borne: Borne,
    previous: Borne?,
    selected: Boolean,
    onSelectedChange: (Boolean) -> Unit,
    onDelete: () -> Unit
) {
    val zone = borne.utmZone
    // Prefers stored WGS 84 latitude and longitude. Otherwise it converts from UTM only for zones
    // 1 to 60, and a failed conversion becomes null, which hides the coordinate line.
    val latLon = when {
        borne.latitude != null && borne.longitude != null -> borne.latitude to borne.longitude
        zone in 1..60 -> runCatching {
            GeoMath.utmToLatLon(borne.x, borne.y, borne.utmZone, borne.northern)
        }.getOrNull()?.let { it.latitude to it.longitude }
        else -> null
    }
    // Distance and azimuth from the previous point: geodesic when both have WGS 84 coordinates, planar otherwise.
    val delta = previous?.let { old ->
        if (
            borne.latitude != null && borne.longitude != null &&
            old.latitude != null && old.longitude != null
        ) {
            // Its result is destructured below as a (distance, azimuth) pair, the same shape as
            // the planar branch.
            GeoMath.distanceBearing(
                old.latitude,
                old.longitude,
                borne.latitude,
                borne.longitude
            )
        } else {
            // Planar fallback when either point lacks latitude or longitude. Passing dx first to
            // atan2 gives a bearing clockwise from grid north. Examples: dx=10, dy=0 gives 90°;
            // dx=-10, dy=0 gives -90, which becomes 270; dx=3, dy=4 gives distance 5.
            val dx = borne.x - old.x
            val dy = borne.y - old.y
            hypot(dx, dy) to
                ((Math.toDegrees(atan2(dx, dy)) + 360.0) % 360.0)
        }
    }
    Card(
        Modifier
            .fillMaxWidth()
            .clickable { onSelectedChange(!selected) },
        colors = CardDefaults.cardColors(
            containerColor = if (selected) {
                // A translucent tint marks checked rows without hiding the text.
                MaterialTheme.colorScheme.primaryContainer.copy(alpha = .38f)
            } else MaterialTheme.colorScheme.surface
        )
    ) {
        Column(
            Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Row(
                Modifier.fillMaxWidth(),
                Arrangement.Start,
                Alignment.CenterVertically
            ) {
                Checkbox(
                    checked = selected,
                    onCheckedChange = onSelectedChange
                )
                Spacer(Modifier.width(4.dp))
                Surface(
                    shape = RoundedCornerShape(10.dp),
                    color = MaterialTheme.colorScheme.primaryContainer
                ) {
                    Text(
                        borneLabel(borne.id),
                        Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                        fontWeight = FontWeight.Bold
                    )
                }
                Spacer(Modifier.width(10.dp))
                Text(
                    if (selected) "Sélectionné pour export" else "Exclu de l'export",
                    Modifier.weight(1f),
                    color = if (selected) {
                        MaterialTheme.colorScheme.primary
                    } else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall
                )
                IconButton(onClick = onDelete) {
                    Icon(
                        Icons.Default.Delete,
                        contentDescription = "Supprimer ${borneLabel(borne.id)}",
                        tint = MaterialTheme.colorScheme.error
                    )
                }
            }
            // Eight decimals. This String.format call uses the device's default locale, so the
            // decimal separator can be a comma, unlike borneLabel, which fixes Locale.US.
            latLon?.let { (latitude, longitude) ->
                Text(
                    String.format(
                        "WGS 84   Lat. %.8f   ·   Lon. %.8f",
                        latitude,
                        longitude
                    ),
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Any zone outside 1..60, such as 0, skips the UTM line and shows raw X/Y without
            // metre units.
            if (zone in 1..60) {
                val epsg = GeoMath.utmEpsg(borne.utmZone, borne.northern)
                Text(
                    "UTM ${borne.utmZone}${if (borne.northern) "N" else "S"} · EPSG:$epsg",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelMedium
                )
                // Three decimals show eastings and northings to the millimetre.
                Text(
                    String.format("E  %.3f m   ·   N  %.3f m", borne.x, borne.y),
                    style = MaterialTheme.typography.bodyMedium
                )
            } else {
                Text(
                    "SCR projeté non déterminé",
                    color = MaterialTheme.colorScheme.tertiary,
                    style = MaterialTheme.typography.labelMedium
                )
                Text(
                    String.format("X  %.3f   ·   Y  %.3f", borne.x, borne.y),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            // Altitude and horizontal accuracy lines appear only when the point has those values.
            borne.ellipsoidAltitude?.let {
                Text(
                    String.format("Z ellipsoïde  %.2f m", it),
                    style = MaterialTheme.typography.bodySmall
                )
            }
            borne.accuracyH?.let {
                Text(
                    String.format("Précision H  %.2f m", it),
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // The readings line depends only on readingsH being positive; readingsV is shown
            // as-is, even when it is zero.
            if (borne.readingsH > 0) {
                Text(
                    "Lectures H=${borne.readingsH} / V=${borne.readingsV}",
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Null for the first point in the list, which has no predecessor, so no delta line is
            // shown.
            delta?.let { (distance, azimuth) ->
                Text(
                    String.format(
                        "Depuis le point précédent : %.3f m · Azimut %.3f°",
                        distance,
                        azimuth
                    ),
                    color = MaterialTheme.colorScheme.tertiary,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/**
 * Zero-pads to two digits: 7 gives "B07" and 12 gives "B12", while 123 gives "B123". Locale.US
 * keeps the digits ASCII.
 */
internal fun borneLabel(id: Int): String = String.format(Locale.US, "B%02d", id)
