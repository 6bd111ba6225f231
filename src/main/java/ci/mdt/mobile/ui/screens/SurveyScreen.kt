package ci.mdt.mobile.ui.screens

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ci.mdt.mobile.MdtViewModel
import ci.mdt.mobile.geo.GeoMath
import ci.mdt.mobile.geo.GnssController
import ci.mdt.mobile.model.Borne
import ci.mdt.mobile.model.GnssSnapshot

/**
 * Levé GNSS : position courante, moyenne des lectures et validation des points B01…Bn du projet.
 */
@Composable
fun SurveyScreen(vm: MdtViewModel, onBack: () -> Unit, onOpenPoints: () -> Unit) {
    val context = LocalContext.current
    val gnss = remember { GnssController(context) }
    val snapshot by gnss.state.collectAsState()
    val project by vm.current.collectAsState()
    val bornes = project?.bornes.orEmpty()
    var projection by rememberSaveable { mutableStateOf(SurveyProjection.AUTO) }
    var averaging by remember { mutableStateOf(false) }
    val samples = remember { mutableStateListOf<PrecisionSample>() }

    // GNSS starts if either fine or coarse location is granted; leaving the screen stops it.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        if (result.values.any { it }) gnss.start()
    }
    DisposableEffect(gnss) {
        permLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        GnssStopper(gnss)
    }

    // One sample per fix: satellite updates keep the fix's timestamp and are not counted again.
    LaunchedEffect(snapshot.timestamp, averaging) {
        if (!averaging) return@LaunchedEffect
        val sample = precisionSampleOf(snapshot) ?: return@LaunchedEffect
        if (samples.lastOrNull()?.timestamp != sample.timestamp) samples += sample
    }

    val position = if (averaging && samples.isNotEmpty()) averagePrecisionSamples(samples)
    else precisionSampleOf(snapshot)?.let { averagePrecisionSamples(listOf(it)) }
    val nextId = bornes.size + 1

    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        MdtHeader("Levé GNSS", "Position, précision, moyenne et validation B1…Bn", onBack)
        Column(
            Modifier.weight(1f).fillMaxWidth().navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp)) {
                SurveyProjection.entries.forEach { p ->
                    FilterChip(
                        selected = projection == p,
                        onClick = { projection = p },
                        label = { Text(when (p) { SurveyProjection.AUTO -> "Auto"; SurveyProjection.WGS84 -> "WGS 84"; SurveyProjection.UTM -> "UTM" }) },
                    )
                }
            }
            MdtCard {
                Text("POSITION GNSS", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                if (position == null) {
                    Text("En attente d'une position GNSS…", color = MaterialTheme.colorScheme.onSurfaceVariant)
                } else {
                    // AUTO shows both systems; WGS84 and UTM show only their own.
                    if (projection != SurveyProjection.UTM) {
                        Text(String.format("WGS 84   Lat. %.8f   ·   Lon. %.8f", position.latitude, position.longitude))
                    }
                    if (projection != SurveyProjection.WGS84) {
                        val utm = position.utm
                        Text(
                            "UTM ${utm.zone}${if (utm.northern) "N" else "S"} · EPSG:${GeoMath.utmEpsg(utm.zone, utm.northern)}",
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelMedium,
                        )
                        Text(String.format("E  %.3f m   ·   N  %.3f m", utm.easting, utm.northing))
                    }
                    position.ellipsoidAltitude?.let { Text(String.format("Z ellipsoïde  %.2f m", it)) }
                    position.mslAltitude?.let { Text(String.format("Altitude  %.2f m", it)) }
                    Text(position.accuracyH?.let { String.format("Précision H  %.2f m", it) } ?: "Précision H inconnue")
                    position.accuracyV?.let { Text(String.format("Précision V  %.2f m", it)) }
                }
                Text(
                    "Satellites ${snapshot.usedSatellites}/${snapshot.satellites} utilisés",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            MdtCard {
                Text("MOYENNE", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Text(
                    if (averaging) "${samples.size} lecture(s) moyennée(s)" else "Moyenne arrêtée : la position affichée est la dernière lecture.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                OutlinedButton(
                    onClick = {
                        samples.clear()
                        averaging = !averaging
                    },
                    Modifier.fillMaxWidth(),
                ) { Text(if (averaging) "ARRÊTER LA MOYENNE" else "DÉMARRER LA MOYENNE") }
            }
            Button(
                onClick = {
                    val p = position ?: return@Button
                    vm.updateBornes(
                        bornes + Borne(
                            id = nextId,
                            x = p.utm.easting,
                            y = p.utm.northing,
                            utmZone = p.utm.zone,
                            northern = p.utm.northern,
                            latitude = p.latitude,
                            longitude = p.longitude,
                            ellipsoidAltitude = p.ellipsoidAltitude,
                            mslAltitude = p.mslAltitude,
                            accuracyH = p.accuracyH,
                            accuracyV = p.accuracyV,
                            satellites = snapshot.satellites,
                            usedSatellites = snapshot.usedSatellites,
                            readingsH = p.readingsH,
                            readingsV = p.readingsV,
                            capturedAt = System.currentTimeMillis(),
                        ),
                    )
                    // The next point starts a new average.
                    samples.clear()
                },
                Modifier.fillMaxWidth(),
                enabled = project != null && position != null,
            ) { Text("VALIDER ${borneLabel(nextId)}") }
            if (project == null) {
                Text("Aucun projet ouvert : ouvrez ou créez un projet pour enregistrer les points.", color = MaterialTheme.colorScheme.error)
            }
            bornes.lastOrNull()?.let {
                Text("${bornes.size} point(s) enregistré(s) · dernier ${borneLabel(it.id)}", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            OutlinedButton(onClick = onOpenPoints, Modifier.fillMaxWidth()) { Text("POINTS LEVÉS (${bornes.size})") }
        }
    }
}

/**
 * A fix outside the UTM domain, or without a position, gives no sample.
 */
private fun precisionSampleOf(snapshot: GnssSnapshot): PrecisionSample? {
    val latitude = snapshot.latitude ?: return null
    val longitude = snapshot.longitude ?: return null
    val utm = GeoMath.latLonToUtmOrNull(latitude, longitude) ?: return null
    return PrecisionSample(
        latitude, longitude, utm, snapshot.altitude, snapshot.mslAltitude,
        snapshot.accuracyH, snapshot.accuracyV, snapshot.timestamp,
    )
}

/**
 * Mean of the samples. Each altitude and accuracy is averaged over the samples that have it;
 * readingsH counts every sample, readingsV those with an ellipsoid altitude.
 */
internal fun averagePrecisionSamples(samples: List<PrecisionSample>): PrecisePosition? {
    if (samples.isEmpty()) return null
    val latitude = samples.map { it.latitude }.average()
    val longitude = samples.map { it.longitude }.average()
    val utm = GeoMath.latLonToUtmOrNull(latitude, longitude) ?: return null
    fun List<Double>.meanOrNull() = if (isEmpty()) null else average()
    val vertical = samples.mapNotNull { it.ellipsoidAltitude }
    return PrecisePosition(
        latitude = latitude,
        longitude = longitude,
        utm = utm,
        ellipsoidAltitude = vertical.meanOrNull(),
        mslAltitude = samples.mapNotNull { it.mslAltitude }.meanOrNull(),
        accuracyH = samples.mapNotNull { it.accuracyH?.toDouble() }.meanOrNull()?.toFloat(),
        accuracyV = samples.mapNotNull { it.accuracyV?.toDouble() }.meanOrNull()?.toFloat(),
        readingsH = samples.size,
        readingsV = vertical.size,
    )
}
