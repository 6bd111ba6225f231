package ci.mdt.mobile.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import ci.mdt.mobile.MdtViewModel
import ci.mdt.mobile.geo.DriverArrivalAlarm
import ci.mdt.mobile.geo.GeoMath
import ci.mdt.mobile.geo.GnssController
import ci.mdt.mobile.model.Borne
import ci.mdt.mobile.model.GnssSnapshot
import kotlin.math.atan2
import kotlin.math.hypot
import kotlinx.coroutines.delay

/**
 * Driver / Implantation : guidage vers une borne du projet, distance et azimut restants, et signal
 * d'arrivée.
 */
@Composable
fun DriverScreen(vm: MdtViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val gnss = remember { GnssController(context) }
    val snapshot by gnss.state.collectAsState()
    val project by vm.current.collectAsState()
    val bornes = project?.bornes.orEmpty()
    var targetId by rememberSaveable { mutableStateOf<Int?>(null) }
    val target = bornes.firstOrNull { it.id == targetId } ?: bornes.firstOrNull()
    val alarm = remember { DriverArrivalAlarm() }

    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        if (result.values.any { it }) gnss.start()
    }
    DisposableEffect(gnss) {
        permLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        GnssStopper(gnss)
    }
    // GNSS pauses while the app is in the background and resumes with it, once location is granted.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> if (locationGranted(context)) gnss.start()
                Lifecycle.Event.ON_PAUSE -> gnss.stop()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        DriverLifecycleDisposable(lifecycleOwner, observer)
    }

    val guidance = target?.let { guidanceTo(it, snapshot) }
    val arrived = guidance != null && alarm.update(guidance.first, System.currentTimeMillis() - snapshot.timestamp)
    // The signal is given once on entering the 2 m radius, and again only after leaving it.
    LaunchedEffect(arrived, target?.id) {
        if (arrived) DriverArrivalSignaler(context).run()
    }

    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        MdtHeader("Driver / Implantation", "Guidage vers une borne et distance restante", onBack)
        Column(
            Modifier.weight(1f).fillMaxWidth().navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            if (target == null) {
                ConfirmationDialog("Aucune borne", "Enregistrez des points dans Levé GNSS pour les implanter.", "i")
            } else {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(bornes, key = { it.id }) { borne ->
                        FilterChip(
                            selected = borne.id == target.id,
                            onClick = { targetId = borne.id },
                            label = { Text(borneLabel(borne.id)) },
                        )
                    }
                }
                MdtCard {
                    Text("CIBLE ${borneLabel(target.id)}", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    Text(String.format("E  %.3f m   ·   N  %.3f m", target.x, target.y), style = MaterialTheme.typography.bodySmall)
                    if (guidance == null) {
                        Text("En attente d'une position GNSS…", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    } else {
                        Text(String.format("Distance  %.2f m", guidance.first), style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
                        Text(String.format("Azimut  %.1f°", guidance.second))
                        snapshot.accuracyH?.let { Text(String.format("Précision H  %.2f m", it), style = MaterialTheme.typography.bodySmall) }
                    }
                }
                Card(
                    Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = if (arrived) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
                    ),
                ) {
                    Text(
                        if (arrived) "ARRIVÉ SUR ${borneLabel(target.id)}" else "Approchez à moins de 2 m de la borne.",
                        Modifier.padding(14.dp),
                        fontWeight = if (arrived) FontWeight.Bold else null,
                    )
                }
            }
        }
    }
}

private fun locationGranted(context: Context): Boolean =
    context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

/**
 * Distance and azimuth from the fix to the borne: geodesic when the borne has WGS 84 coordinates,
 * planar in the borne's UTM zone otherwise. Null without a fix or a usable borne position.
 */
private fun guidanceTo(borne: Borne, snapshot: GnssSnapshot): Pair<Double, Double>? {
    val latitude = snapshot.latitude ?: return null
    val longitude = snapshot.longitude ?: return null
    if (borne.latitude != null && borne.longitude != null) {
        return GeoMath.distanceBearing(latitude, longitude, borne.latitude, borne.longitude)
    }
    if (borne.utmZone !in 1..60) return null
    val here = runCatching { GeoMath.latLonToUtmInZone(latitude, longitude, borne.utmZone) }.getOrNull() ?: return null
    val dx = borne.x - here.easting
    val dy = borne.y - here.northing
    return hypot(dx, dy) to (Math.toDegrees(atan2(dx, dy)) + 360.0) % 360.0
}

/**
 * Signal d'arrivée : deux vibrations et un bip ; rend la main une fois le bip joué.
 */
internal suspend fun signalDriverArrival(ctx: Context) {
    ctx.getSystemService(Vibrator::class.java)?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 300, 150, 300), -1))
    val tone = runCatching { ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME) }.getOrNull() ?: return
    try {
        tone.startTone(ToneGenerator.TONE_PROP_BEEP2, 600)
        delay(600)
    } finally {
        tone.release()
    }
}
