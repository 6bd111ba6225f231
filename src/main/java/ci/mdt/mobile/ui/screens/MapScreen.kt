/*
 * Shows a map screen that combines a StableMapView base layer, a Plan/Satellite/Hybrid selector,
 * an optional identification overlay and the device's GPS position. The current project's
 * identification is projected from CAD plan coordinates to latitude/longitude once per change of
 * the identification or of the label toggle, and the result is pushed into the view. The
 * GnssController's state drives the position marker and the recentre button. Location permissions
 * are requested when the screen enters composition, tracking starts only once a permission is
 * granted, and it stops when the screen is disposed.
 */
package ci.mdt.mobile.ui.screens

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import ci.mdt.mobile.MdtViewModel
import ci.mdt.mobile.cad.IdentificationPreferences
import ci.mdt.mobile.geo.GeoMath
import ci.mdt.mobile.geo.GnssController
import ci.mdt.mobile.map.GeoLabel
import ci.mdt.mobile.map.GeoPoint
import ci.mdt.mobile.map.IdentificationGeoOverlay
import ci.mdt.mobile.map.StableMapView
import ci.mdt.mobile.model.MapStyle
import ci.mdt.mobile.model.Point2
import kotlin.math.cos
import kotlin.math.sin

/**
 * MapScreen — fond cartographique, style Plan/Satellite/Hybride, superposition optionnelle
 * de l'identification, et localisation GPS.
 */
@Composable
fun MapScreen(vm: MdtViewModel, padding: PaddingValues) {
    val context = LocalContext.current
    // Remembered so one controller lives as long as the screen; the DisposableEffect below stops
    // it.
    val gnss = remember { GnssController(context) }
    val snapshot by gnss.state.collectAsState()
    var mapView by remember { mutableStateOf<StableMapView?>(null) }
    var style by remember { mutableStateOf(MapStyle.SATELLITE) }
    // The initial value comes from stored preferences, and the Switch below updates both this
    // state and the preference, so the choice persists across visits.
    var showLotIlotLabels by remember(context) {
        mutableStateOf(IdentificationPreferences.showLotIlotLabels(context))
    }

    val project by vm.current.collectAsState()
    val identification = project?.identification
    // Recomputed only when the identification or the label toggle changes; null means no overlay
    // is drawn.
    val overlay = remember(identification, showLotIlotLabels) {
        val id = project?.identification ?: return@remember null
        // UTM zones are numbered 1 to 60, so any other value cannot be projected and yields no
        // overlay.
        if (id.utmZone !in 1..60) return@remember null
        // Compute a lat/lon geopoint from a CAD plan point using this plan's UTM zone and
        // hemisphere.
        fun ll(p: Point2): GeoPoint {
            val g = GeoMath.cadUtmToLatLon(p.x, p.y, id.utmZone, id.northern, id.swapXYForGeoref)
            return GeoPoint(g.latitude, g.longitude)
        }
        // Each locator circle becomes a 96-vertex polygon in plan coordinates before projection,
        // stepping 3.75° per vertex; for example, i = 24 gives theta = π/2, which is the point
        // (cx, cy + r).
        val loc = id.locatorCircles.map { circle ->
            (0 until 96).map { i ->
                val theta = 2.0 * Math.PI * i / 96
                ll(Point2(circle.center.x + circle.radius * cos(theta), circle.center.y + circle.radius * sin(theta)))
            }
        }
        val ctx = id.contextPaths.map { p -> p.map { ll(it) } }
        val lot = id.lot.map { ll(it) }
        val lots = id.effectiveLots.map { lot -> lot.points.map { ll(it) } }
        val frame = id.framePoints().map { ll(it) }
        val labels = if (!showLotIlotLabels) emptyList() else {
            // Only LOT and ILOT labels are kept, and duplicates are dropped. The key combines
            // role, trimmed upper-cased text and coordinates rounded to the nearest half unit. For
            // example, "lot 12" at x = 10.1 and "LOT 12" at x = 10.2 both give rint(20.2) =
            // rint(20.4) = 20, so HashSet.add returns false for the second one and only the first
            // survives.
            val seen = HashSet<String>()
            id.labels.filter { it.role == "LOT" || it.role == "ILOT" }
                .filter {
                    seen.add(
                        "${it.role}|${it.text.trim().uppercase()}|${Math.rint(it.point.x * 2.0).toLong()}|${Math.rint(it.point.y * 2.0).toLong()}",
                    )
                }
                .map { GeoLabel(it.text, ll(it.point), it.color, it.role) }
        }
        IdentificationGeoOverlay(
            contextPaths = ctx,
            contextColors = id.contextColors,
            lot = lot,
            lots = lots,
            frame = frame,
            circles = loc,
            hatchedLots = id.useHatchedLots,
            center = ll(id.center),
            labels = labels,
            lotColor = id.lotColor,
            label = "Lot ${id.lotLabel}".trim(),
        )
    }

    // Tracking starts if either fine or coarse location is granted.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        if (result.values.any { it }) gnss.start()
    }

    // Keyed on Unit, so the permission request runs once per entry into composition, and leaving
    // the screen stops GNSS updates.
    DisposableEffect(Unit) {
        permLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        onDispose { gnss.stop() }
    }

    Column(Modifier.fillMaxSize().padding(padding)) {
        // The subtitle reflects whether a valid overlay exists, not merely whether an
        // identification exists.
        MdtHeader(
            title = "Cartographie & GPS",
            subtitle = if (overlay != null)
                "Identification clippée 1000 × 1000 par zone superposée au fond cartographique"
            else
                "Fond continu, cache local et hybride synchronisé",
        )
        SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)) {
            // One button per MapStyle entry; itemShape(i, size) rounds only the outer ends of the
            // row. The exhaustive when below needs a label for any new entry.
            MapStyle.entries.forEachIndexed { i, s ->
                SegmentedButton(
                    selected = style == s,
                    onClick = { style = s },
                    shape = SegmentedButtonDefaults.itemShape(i, MapStyle.entries.size),
                ) { Text(when (s) { MapStyle.PLAN -> "Plan"; MapStyle.SATELLITE -> "Satellite"; MapStyle.HYBRID -> "Hybride" }, maxLines = 1) }
            }
        }
        // The toggle appears whenever an identification exists, even if an out-of-range zone
        // leaves the overlay null.
        if (project?.identification != null) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text("N° LOT / N° ÎLOT", style = MaterialTheme.typography.labelLarge)
                    Text(
                        "Afficher les numéros cadastraux dans l'identification",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Switch(checked = showLotIlotLabels, onCheckedChange = { enabled ->
                    showLotIlotLabels = enabled
                    IdentificationPreferences.setShowLotIlotLabels(context, enabled)
                })
            }
        }
        // weight(1f) gives the map all remaining height, and clipToBounds keeps the native view's
        // drawing inside this box.
        Box(Modifier.fillMaxWidth().weight(1f).clipToBounds()) {
            // The factory runs once and stores the view for the button below. The update block
            // reruns when style, overlay or snapshot change, and it sets the marker only when a
            // latitude is known.
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { context -> StableMapView(context).also { mapView = it } },
                update = { view ->
                    view.style = style
                    view.identificationOverlay = overlay
                    if (snapshot.latitude != null) view.setMarker(snapshot.latitude!!, snapshot.longitude)
                },
            )
            // Does nothing until both a fix and the view exist; a missing longitude falls back to
            // 0.0 and the zoom is fixed at 17.
            FloatingActionButton(
                onClick = {
                    snapshot.latitude?.let { lat -> mapView?.centerOn(lat, snapshot.longitude ?: 0.0, zoom = 17.0) }
                },
                modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
            ) { Text("◎") }
        }
    }
}
